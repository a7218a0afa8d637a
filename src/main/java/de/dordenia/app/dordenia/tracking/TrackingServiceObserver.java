package de.dordenia.app.dordenia.tracking;

/**
 * Interface that should be implemented by the
 * services that return tracking related system events.
 */
public interface TrackingServiceObserver {
    /**
     * Called for every registered observer once the new track has been stored.
     */
    void onTrackingStarted();
    /**
     * May be called more than once per track, once for each time the end callback runs.
     */
    void onTrackingEnded();
}
