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
     * Called once per track when its end has been stored.
     */
    void onTrackingEnded();
}
