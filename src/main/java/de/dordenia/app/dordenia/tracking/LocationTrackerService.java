/*
 * Records high-accuracy location fixes into TrackerService's current track while a track is
 * running. The service registers as an observer in onCreate. onTrackingStarted subscribes to the
 * fused location provider, and onTrackingEnded unsubscribes. Each batch of fixes is written
 * through StorageHelper.addLocationToTrack, and the first batch of a track is preceded by
 * StorageHelper's last known location as the track's starting point. The start and stop actions
 * only show or remove the foreground notification; recording itself is driven by the observer
 * calls.
 */
package de.dordenia.app.dordenia.tracking;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import de.dordenia.app.dordenia.R;
import de.dordenia.app.dordenia.TracksListActivity;
import de.dordenia.app.dordenia.models.MPLocation;
import de.dordenia.app.dordenia.util.StorageHelper;

/**
 * Service that listens for device location
 * changes and saves them to the database
 */
public class LocationTrackerService extends Service implements TrackingServiceObserver {

    public static final String ACTION_START_LOCATION_SERVICE = "ACTION_START_LOCATION_SERVICE";
    public static final String ACTION_STOP_LOCATION_SERVICE = "ACTION_STOP_LOCATION_SERVICE";
    public static final String CHANNEL_ID = "dordenia_background_location_service";
    /**
     * Returned from onBind so that a bound client can reach this instance through getService.
     */
    private final IBinder mBinder = new LocationTrackerBinder();
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    /**
     * Reset on each new track, then set to the stored starting point and afterwards to each saved
     * fix.
     */
    private Location lastKnownLocation;
    private Location locationToSave;
    /**
     * Counts every non-null fix since the last start, including fixes too inaccurate to save.
     */
    private int receivedLocationsCount;
    /**
     * Makes sure the starting point from StorageHelper is added only once per track.
     */
    private boolean hasLocationsOnCurrentTrack = false;
    /**
     * Holds the last non-null fix of the latest batch and is reset at the start of each batch.
     */
    private Location lastIteratedLocation = null;

    public LocationTrackerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        fusedLocationClient = new FusedLocationProviderClient(getApplicationContext());
        // Asks for fixes about every 4 seconds and accepts them as often as every 3 seconds.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(4000);
        locationRequest.setFastestInterval(3000);

        // Registering here ties recording to TrackerService's start and end notifications for as
        // long as this service object exists.
        TrackerService.sharedInstance.addObserver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_START_LOCATION_SERVICE:
                    startLocationForegroundService();
                    break;
                case ACTION_STOP_LOCATION_SERVICE:
                    stopForegroundService();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void stopForegroundService() {
        stopForeground(true);
        stopSelf();
    }

    private void startLocationForegroundService() {
        Intent resultIntent = new Intent(this, TracksListActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        mNotifyBuilder.setContentTitle("Aufzeichnung l\u00e4uft");
        mNotifyBuilder.setContentText("DordeNia zeichnet gerade eine Autofahrt auf.");
        mNotifyBuilder.setSmallIcon(R.drawable.app_icon_white);
        mNotifyBuilder.setContentIntent(resultPendingIntent);
        startForeground(1, mNotifyBuilder.build());
    }

    @SuppressLint("MissingPermission")
    public void startRecordingLocations() {
        // Without fine location permission, nothing is recorded for the track, but the track
        // itself still runs.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("MONEYPENNY", "Location Services not available");
            return;
        }

        // Resets the per-track state so that the starting point is added again for the new track.
        receivedLocationsCount = 0;
        hasLocationsOnCurrentTrack = false;
        lastKnownLocation = null;

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(final LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }

                // If StorageHelper has no last known location, the track begins with the first fix
                // from the provider instead.
                if (StorageHelper.sharedInstance.lastKnownLocation != null) {

                    if (!hasLocationsOnCurrentTrack) {
                        // Use the last known location as the first point of the new track
                        lastKnownLocation = new Location("FirstPositionLocationProvider");
                        lastKnownLocation.setLatitude(StorageHelper.sharedInstance.lastKnownLocation.getLatitude());
                        lastKnownLocation.setLongitude(StorageHelper.sharedInstance.lastKnownLocation.getLongitude());

                        MPLocation firstLocation = new MPLocation(lastKnownLocation);

                        // currentTrack is already set here, because TrackerService assigns it
                        // before notifying observers.
                        StorageHelper.sharedInstance.addLocationToTrack(TrackerService.sharedInstance.currentTrack, firstLocation, null);

                        hasLocationsOnCurrentTrack = true;
                    }
                }



                lastIteratedLocation = null;
                // A null fix ends handling of the whole batch. The rest of the batch is not saved,
                // and the flag update at the end is skipped. A fix with accuracy worse than 100 m
                // is counted but not saved.
                for (Location location : locationResult.getLocations()) {
                    if (location == null) {
                        return;
                    }

                    lastIteratedLocation = location;

                    receivedLocationsCount += 1;

                    if (location.getAccuracy() > 100) {
                        continue;
                    }

                    if (TrackerService.sharedInstance.currentTrack != null) {
                        MPLocation mpLocation = new MPLocation(location);
                        if (StorageHelper.sharedInstance != null) {
                            StorageHelper.sharedInstance.addLocationToTrack(TrackerService.sharedInstance.currentTrack, mpLocation, null);
                            lastKnownLocation = location;
                        }
                    }
                }

                // Set after the first complete batch. Even if StorageHelper had no location then,
                // later batches will not add a starting point.
                hasLocationsOnCurrentTrack = true;
            }
        };

        // Because the looper argument is null, callbacks arrive on the calling thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);

        /* In case the tracking should stop because this service was just started after a
           phone restart or after the app was force quit we stop tracking again. */
        if (!TrackerService.sharedInstance.activeConnection && !TrackerService.sharedInstance.startManually) {
            TrackerService.sharedInstance.endTrack(null);
        }
    }

    public void stopRecordingLocations() {
        // The field is null before the first start. It stays assigned after removal, so a repeated
        // stop just removes the callback again.
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onTrackingStarted() {
        startRecordingLocations();
    }

    @Override
    public void onTrackingEnded() {
        stopRecordingLocations();
    }

    public FusedLocationProviderClient getFusedLocationClient() {
        return  fusedLocationClient;
    }

    public class LocationTrackerBinder extends Binder {
        public LocationTrackerService getService() {
            return LocationTrackerService.this;
        }
    }
}
