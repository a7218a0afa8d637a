/*
 * Keeps the tracking state shared by the Bluetooth receiver, the services and the rest of the app
 * in one singleton. startTrack launches the location service, marks tracking as running and asks
 * StorageHelper for a new Track before notifying observers. endTrack stops the service, stores the
 * duration, runs the distance and geocoding steps, and finishes through one guarded callback. That
 * callback notifies observers, may delete a short unchecked track and may start a weekly backup.
 * setContext must run before any of this. sharedPref must be set before a track ends once a
 * BackupHelper exists.
 */
package de.dordenia.app.dordenia.tracking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import de.dordenia.app.dordenia.BackupService;
import de.dordenia.app.dordenia.TracksListItem;
import de.dordenia.app.dordenia.models.Track;
import de.dordenia.app.dordenia.util.BackupHelper;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrackerService {

    /**
     * The constructor is private, and the Dagger module hands out this same object.
     */
    public static TrackerService sharedInstance = new TrackerService();

    /**
     * True from startTrack until the end callback first passes its guard. It keeps startTrack and
     * endTrack from running twice.
     */
    private boolean isTracking;
    private ArrayList<TrackingServiceObserver> observers = new ArrayList<TrackingServiceObserver>();
    public Context context;
    public Track currentTrack;
    /**
     * Read by BluetoothTriggerReceiver.doAManualCheck to limit discovery for users without a
     * subscription.
     */
    public List<TracksListItem> tracks = new ArrayList<>();
    /**
     * Read and written by checkWhetherToBackup.
     */
    public SharedPreferences sharedPref;
    public Boolean testEnvironment = false;
    public boolean startManually = false;
    /**
     * Written by BluetoothTriggerReceiver on connect and disconnect. The delayed start and
     * LocationTrackerService check it before starting or keeping a track.
     */
    public boolean activeConnection;
    public boolean deleteTracks = false;
    /**
     * The context of the start call, reused to send the stop action.
     */
    private Context locationTrackerServiceContext;
    private BackupHelper backupHelper;

    private TrackerService() {

    }

    /**
     * Creates the BackupHelper. Until this runs, backups are skipped and the Bluetooth permission
     * checks have no context to use.
     */
    public void setContext(Context context) {
        this.context = context;
        backupHelper = new BackupHelper(context);
    }

    public boolean isTracking() {
        return isTracking;
    }

    public void addObserver(TrackingServiceObserver to) {
        observers.add(to);
    }

    public TrackingServiceObserver removeObserver(TrackingServiceObserver to) {
        observers.remove(to);
        return to;
    }

    public void startTrack(Context context) {
        if (isTracking) {
            return;
        }

        locationTrackerServiceContext = context;

        startLocationTrackerService(context, LocationTrackerService.ACTION_START_LOCATION_SERVICE);
        // isTracking is set before the asynchronous track creation, so a second call made
        // meanwhile returns at once. Until the callback runs, currentTrack still holds its earlier
        // value.
        isTracking = true;

        StorageHelper.sharedInstance.startTracking(new Callbackable<Track>() {
            @Override
            public void callback(Track track) {
                currentTrack = track;

                // Observers are notified only after currentTrack is set, so LocationTrackerService
                // writes to the new track.
                notifyObserversTrackingStarted();
            }
        });
    }

    private void checkWhetherToBackup() {
        // A default of 0 means the first check always backs up. For example, a backup 8 days ago
        // gives 691,200,000 ms, which is more than 604,800,000, so a backup runs.
        long lastCheckTime = sharedPref.getLong(BackupService.LAST_BACKUP_TIME_KEY, 0);
        // One week in milliseconds
        long interval = 604800000L;

        if (System.currentTimeMillis() - lastCheckTime > interval) {
           backupHelper.autoBackupToDrive(context, new Callbackable<Void>() {
               @Override
               public void callback(Void result) {
                   SharedPreferences.Editor editor = sharedPref.edit();
                   // The time is stored only when the backup callback runs. Otherwise the next
                   // track end tries again.
                   editor.putLong(BackupService.LAST_BACKUP_TIME_KEY, System.currentTimeMillis());
                   editor.apply();
               }
           });
        }
    }

    public void endTrack(Callbackable<Track> endTrackCallbackable) {
        if (!isTracking) {
            return;
        }

        startLocationTrackerService(locationTrackerServiceContext, LocationTrackerService.ACTION_STOP_LOCATION_SERVICE);

        // This callback is handed to updateTrack, calculateAndOptimizeDistance and
        // reverseGeocodeDestinations, each of which may call it more than once. Only the first call
        // with the distance calculated (type no longer null) ends the track; in the test
        // environment, without that calculation, the one from updateTrack does.
        Callbackable endTrackingCallback = new Callbackable<Track>() {
            private boolean ended;

            @Override
            public void callback(Track result) {
                // For example, a call from updateTrack whose type is still null is ignored. The
                // next call that carries a type ends the track, and any later call returns at the
                // ended check.
                if (ended || (result.getType() == null && !testEnvironment)) {
                    return;
                }
                ended = true;
                // isTracking is cleared here rather than when endTrack is called, so startTrack
                // calls made in between are ignored.
                isTracking = false;
                notifyObserversTrackingEnded();

                // Safe Mode (delete_tracks) is on, Track is unchecked and short, and not currently tracking.
                // The distance counts only once calculated (type no longer null), so never in the test environment.
                if (context.getSharedPreferences("MoneyPenny", Context.MODE_PRIVATE).getBoolean("delete_tracks", false) && !result.getChecked() && !(TrackerService.sharedInstance.isTracking()) && result.getType() != null && result.getDistance() < 50.0 && !"NO".equals(result.getType())) {
                    StorageHelper.sharedInstance.deleteTrack(result, new Callbackable<Track>() {
                        @Override
                        public void callback(Track result) {
                        }
                    });
                }

                if (endTrackCallbackable != null) {
                    // The caller receives null, not the ended track.
                    endTrackCallbackable.callback(null);
                }

                if (backupHelper != null) {
                    checkWhetherToBackup();
                }
            }
        };

        StorageHelper.sharedInstance.getLocationsCountForTrack(currentTrack, new Callbackable<Integer>() {
            @Override
            public void callback(Integer result) {
                // The duration is the time from the track's start until now, in milliseconds.
                currentTrack.setDuration(System.currentTimeMillis() - currentTrack.getStartTime().getTime());
                StorageHelper.sharedInstance.updateTrack(currentTrack, endTrackingCallback, true);

                // In the test environment only updateTrack runs, and its callback ends the track
                // through the guard above.
                if (!testEnvironment) {
                    try {
                        StorageHelper.sharedInstance.calculateAndOptimizeDistance(context, currentTrack, endTrackingCallback);
                        StorageHelper.sharedInstance.reverseGeocodeDestinations(context, currentTrack, endTrackingCallback);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // This runs alongside the end sequence above rather than after it, and nothing waits for
        // it to finish.
        StorageHelper.sharedInstance.makeCheckpoint(new Callbackable<Void>() {
            @Override
            public void callback(Void result) {

            }
        });
    }

    public void startLocationTrackerService(Context context, String serviceAction) {
        Intent startIntent = new Intent(context, LocationTrackerService.class);
        startIntent.setAction(serviceAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startIntent);
        } else {
            context.startService(startIntent);
        }
    }

    private void notifyObserversTrackingStarted() {
        // Observers are notified in the order they were added.
        for(TrackingServiceObserver to : observers) {
            to.onTrackingStarted();
        }
    }

    private void notifyObserversTrackingEnded() {
        for(TrackingServiceObserver to : observers) {
            to.onTrackingEnded();
        }
    }

    public void scheduleNotifications(final Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            return;
        }

        StorageHelper.sharedInstance.getUncheckedTracksCount(new Callbackable<Integer>() {
            @Override
            public void callback(Integer result) {
                Intent notificationIntent = new Intent(context, NotificationPublisher.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // With zero unchecked tracks the alarm is cancelled. The PendingIntent built above
                // matches the scheduled one because it has the same receiver and request code 0.
                if (result > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Targets 19:00 today. If that time has passed, AlarmManager fires at once and
                    // then about daily. For example, a call at 20:30 fires right away and again
                    // around 19:00 on later days.
                    calendar.set(Calendar.HOUR_OF_DAY, 19);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);

                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                } else {
                    /* In case there are no unchecked tracks we cancel any scheduled repeating
                       notification intents */
                    alarmManager.cancel(pendingIntent);
                }
            }
        });
    }
}
