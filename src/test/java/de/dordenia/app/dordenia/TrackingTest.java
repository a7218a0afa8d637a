/*
 * Drives the app's tracking end to end under Robolectric: a manual track started from the list
 * screen's button, tracks started and ended by Bluetooth broadcasts for the stored car, and the
 * daily reminder about unchecked tracks. Each test seeds state through
 * StorageHelper.sharedInstance and the MoneyPenny preferences. Robolectric does not run started
 * services by itself, so the tests build each service from the intent the shadow application
 * recorded. All tests watch TrackerService.sharedInstance, waiting on its currentTrack and
 * isTracking. Geocoding goes through the PlaceGeocoder shadow so stored places get predictable
 * names.
 */
package de.dordenia.app.dordenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import de.dordenia.app.dordenia.models.Car;
import de.dordenia.app.dordenia.models.MPLocation;
import de.dordenia.app.dordenia.models.Track;
import de.dordenia.app.dordenia.tracking.BluetoothTriggerReceiver;
import de.dordenia.app.dordenia.tracking.BluetoothWatcherService;
import de.dordenia.app.dordenia.tracking.LocationTrackerService;
import de.dordenia.app.dordenia.tracking.TrackerService;
import de.dordenia.app.dordenia.tracking.TrackingServiceObserver;
import de.dordenia.app.dordenia.util.BillingManager;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** J4 manual tracking, J5 Bluetooth tracking, J13 reminder. */
@Config(shadows = TrackingTest.PlaceGeocoder.class)
public class TrackingTest extends AppTestBase {

    /** The geocoder stand-in: the app makes its own Geocoder, so the answer is set per class. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Replaces getFromLocation for every Geocoder the app creates: latitudes below 52.501 get
         * the first line "Start", the rest "Ziel", both with "Berlin" as second line. With the
         * manual test's fixes, the first at 52.5000 gives "Start" and the last kept one at 52.5020
         * gives "Ziel".
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.GERMANY);
            address.setAddressLine(0, latitude < 52.501 ? "Start" : "Ziel");
            address.setAddressLine(1, "Berlin");
            return Collections.singletonList(address);
        }
    }

    /**
     * The Robolectric application of the running test; permissions, started services and
     * preferences are set and read through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shared tracker; every test checks its currentTrack and tracking flag rather than holding
     * a tracker of its own.
     */
    private final TrackerService tracker = TrackerService.sharedInstance;

    @Test
    public void manualTrackStoresFixesAndEndsWithDistanceAndPlaces() throws Exception {
        // Fine location is granted before the screen opens, because the manual start launches the
        // location service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With delete_tracks on, the end of the test can show that a short unchecked track is
        // deleted while the long one is kept.
        app.getSharedPreferences("MoneyPenny", 0).edit().putBoolean("delete_tracks", true).commit();
        // A car with no name and no Bluetooth address; a stored car keeps the list screen from
        // opening the setup wizard.
        storeCar(null, null);
        TracksListActivity main = Robolectric.buildActivity(TracksListActivity.class).setup().get();
        settle();
        // Drops any services the screen started on its own, so the next started service read below
        // is the one from the button click.
        shadowOf(app).clearStartedServices();
        Button button = main.findViewById(R.id.tracks_list_start_manually_button);

        button.performClick();
        // The system creates the service at once; the track is stored afterwards.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationTrackerService.ACTION_START_LOCATION_SERVICE, start.getAction());
        // The service is built from the recorded intent and given a start command; foreground
        // notification id 1 shows it went to the foreground.
        LocationTrackerService service = Robolectric.buildService(LocationTrackerService.class, start).create().startCommand(0, 1).get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        // The track is stored asynchronously, so currentTrack is awaited before it is used.
        await(() -> tracker.currentTrack != null);
        assertTrue(tracker.isTracking());
        assertEquals(app.getString(R.string.end_tracking), button.getText().toString());

        // Fix times lie 1 to 5 s after the track's start time, so all of them fall inside the
        // track.
        long t = tracker.currentTrack.getStartTime().getTime();
        Location a = fix(52.5000, 13.4, 10, t + 1000), b = fix(52.5001, 13.4, 10, t + 2000);
        Location c = fix(52.5010, 13.4, 10, t + 3000), d = fix(52.5020, 13.4, 10, t + 4000);
        // locationCallback is private; it is read by reflection so the test can hand fixes to the
        // service as the location client would.
        Field field = LocationTrackerService.class.getDeclaredField("locationCallback");
        field.setAccessible(true);
        LocationCallback gps = (LocationCallback) field.get(service);
        // Four collinear fixes with 10 m accuracy: a to b is about 11 m, a to c about 111 m, c to
        // d about 111 m more.
        gps.onLocationResult(LocationResult.create(Arrays.asList(a, b, c, d)));
        // A fix with 150 m accuracy about 11 km north; the count of 4 below shows it is not
        // stored.
        gps.onLocationResult(LocationResult.create(Collections.singletonList(fix(52.6, 13.4, 150, t + 5000))));
        Track track = tracker.currentTrack;
        // All four accurate fixes are stored, b included.
        assertEquals(4, locations(track).size());

        // A one-element array, so the anonymous observer can count ends; a plain local int could
        // not be changed from inside it.
        int[] ends = new int[1];
        tracker.addObserver(new TrackingServiceObserver() {
            @Override public void onTrackingStarted() { }
            @Override public void onTrackingEnded() { ends[0]++; }
        });
        // A second click on the same button ends the running track.
        button.performClick();
        // Ending is asynchronous: the tracking flag drops and both place ids are set in separate
        // steps, so all three are awaited.
        await(() -> !tracker.isTracking() && track.getEndDestinationId() != null && track.getStartDestinationId() != null);
        settle();
        Track stored = latestTracks().get(0);
        // Duration must be positive and no longer than the wall time since the track started.
        assertTrue(stored.getDuration() > 0 && stored.getDuration() <= System.currentTimeMillis() - t);
        // The fixes lie on one line, so a to c equals a to b plus b to c; the expected total is
        // about 222 m, within 0.1 m, and the 11 km jump of the inaccurate fix is not in it.
        assertEquals(a.distanceTo(c) + c.distanceTo(d), stored.getDistance(), 0.1);
        // Both names come from PlaceGeocoder: the start fix lies below latitude 52.501, the end
        // fix above it.
        assertEquals("Start", stored.startDestination.getName());
        assertEquals("Ziel", stored.endDestination.getName());
        assertEquals(app.getString(R.string.start_manually), button.getText().toString());
        ListView list = main.findViewById(R.id.tracks_list_view);
        await(() -> { // the list's fetches are at most 1 s apart
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Position 0 is the day header, so the new track at position 1 makes count 2; its end
            // place must be loaded as well.
            return list.getAdapter().getCount() == 2 && ((Track) list.getAdapter().getItem(1)).endDestination != null;
        });
        assertEquals(1, ends[0]); // the track ends once, though storing, distance and places each report back

        // With "delete_tracks" on, the long track above was kept; a short unchecked one is deleted at its end.
        button.performClick();
        // A different Track object shows the third click started a fresh track.
        await(() -> tracker.currentTrack != track);
        button.performClick();
        // Ended almost at once and unchecked, the new track is deleted and only the first track
        // remains.
        await(() -> !tracker.isTracking() && latestTracks().size() == 1);
        assertEquals(track.getId(), latestTracks().get(0).getId());
    }

    @Test
    public void bluetoothOfTheCarStartsAndEndsTracks() throws Exception {
        // Both newer Bluetooth permissions are granted here; the API 30 test below runs without
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Broadcasts must carry this address to count as the car.
        storeCar("Mein Auto", "00:11:22:33:44:55");
        // The list screen normally readies billing; with no screen open here, it is initialised
        // directly.
        BillingManager.getInstance().init(app, null);
        BluetoothDevice car = device("Mein Auto", "00:11:22:33:44:55");

        // A connection from another device must not start a track.
        app.sendBroadcast(bt(BluetoothDevice.ACTION_ACL_CONNECTED, device("Kopfhörer", "66:77:88:99:AA:BB")));
        settle();
        assertFalse(tracker.isTracking());
        app.sendBroadcast(bt(BluetoothDevice.ACTION_ACL_CONNECTED, car));
        await(() -> tracker.currentTrack != null);
        assertTrue(tracker.isTracking());
        Track first = tracker.currentTrack;
        // Disconnecting the car ends the track it started.
        app.sendBroadcast(bt(BluetoothDevice.ACTION_ACL_DISCONNECTED, car));
        await(() -> !tracker.isTracking());
        settle();

        // The watcher scans at once and again every 10 s until its stop action, also when started twice.
        BluetoothWatcherService.callWithAction(app, BluetoothWatcherService.ACTION_START_BLUETOOTH_WATCHER_SERVICE);
        // Started twice, with start ids 1 and 2, so the checks below cover a repeated start;
        // notification id 3 is the watcher's foreground notification.
        ServiceController<BluetoothWatcherService> watcher = Robolectric.buildService(BluetoothWatcherService.class, nextService(BluetoothWatcherService.class)).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(3, shadowOf(watcher.get()).getLastForegroundNotificationId());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Runs the scan posted to start at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
        // Discovery is cancelled by hand, so the check after 10 s shows a new scan, not the first
        // one still running.
        adapter.cancelDiscovery();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(adapter.isDiscovering());
        // The car found by a scan starts a new track, and discovery is then stopped.
        app.sendBroadcast(bt(BluetoothDevice.ACTION_FOUND, car));
        await(() -> tracker.currentTrack != first);
        assertTrue(tracker.isTracking());
        assertFalse(adapter.isDiscovering());
        // The stop action calls no startForeground, so it goes as a plain start: a foreground start reaching a watcher
        // that is not in the foreground (Settings turning it off) would crash the app.
        List<Intent> foregroundStarts = new ArrayList<>();
        // The wrapper records any foreground start of the stop intent; the list must stay empty.
        BluetoothWatcherService.callWithAction(new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                foregroundStarts.add(service);
                return super.startForegroundService(service);
            }
        }, BluetoothWatcherService.ACTION_STOP_BLUETOOTH_WATCHER_SERVICE);
        assertTrue(foregroundStarts.isEmpty());
        // The stop intent reaches the same watcher with start id 3, and the watcher then stops
        // itself.
        watcher.withIntent(nextService(BluetoothWatcherService.class)).startCommand(0, 3);
        assertTrue(shadowOf(watcher.get()).isStoppedBySelf());
        // 20 s covers two scan periods; no scan resumes after the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(adapter.isDiscovering());
        app.sendBroadcast(bt(BluetoothDevice.ACTION_ACL_DISCONNECTED, car));
        await(() -> !tracker.isTracking());
        settle();

        // Safe mode: the start waits 6 s and is dropped when the car has disconnected meanwhile.
        app.getSharedPreferences("MoneyPenny", 0).edit().putBoolean("delete_tracks", true).commit();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(bt(BluetoothDevice.ACTION_ACL_CONNECTED, car));
        settle();
        // Right after connecting nothing is tracking yet, because the start is held back.
        assertFalse(tracker.isTracking());
        app.sendBroadcast(bt(BluetoothDevice.ACTION_ACL_DISCONNECTED, car));
        settle();
        // 6.5 s of real time passes, beyond the 6 s delay, so a pending start would have run by
        // now.
        Thread.sleep(6500);
        settle();
        assertFalse(tracker.isTracking());
        // No service was started at all, so the dropped start left nothing behind.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bluetoothOnApi30WithoutTheLaterPermissions() {
        // API 30 knows neither BLUETOOTH_CONNECT nor BLUETOOTH_SCAN, so neither is granted there.
        storeCar("Mein Auto", "00:11:22:33:44:55");
        BillingManager.getInstance().init(app, null);
        // The real SDK_INT is saved and restored in finally, so later tests see the right level
        // even when an assertion here fails.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            // A manual check must start discovery with neither newer Bluetooth permission granted.
            BluetoothTriggerReceiver.doAManualCheck();
            assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
            app.sendBroadcast(bt(BluetoothDevice.ACTION_FOUND, device("Mein Auto", "00:11:22:33:44:55")));
            await(() -> tracker.currentTrack != null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void reminderAtSevenWhileTracksAreUnchecked() {
        // A one-element array lets the storage callback hand back the inserted track.
        Track[] track = new Track[1];
        // A new Track is stored unchecked, so exactly one unchecked track exists.
        StorageHelper.sharedInstance.insertTrack(new Track(), result -> track[0] = result);
        await(() -> track[0] != null);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // With an unchecked track, scheduling sets a daily repeating alarm at 19:00.
        tracker.scheduleNotifications(app);
        await(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        // Firing the alarm posts notification id 2, counting one unchecked track, on a channel of
        // default importance.
        alarms.fireAlarm(alarm);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(notifications).getNotification(2) != null);
        assertTrue(shadowOf(notifications).getNotification(2).extras.getString(Notification.EXTRA_TEXT).contains("Sie haben 1 ungeprüfte"));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("dordenia_unchecked_tracks").getImportance());

        // Once the only track is checked, scheduling again removes the alarm, so no alarm is left.
        track[0].setChecked(true);
        boolean[] updated = new boolean[1];
        StorageHelper.sharedInstance.updateTrack(track[0], result -> updated[0] = true);
        await(() -> updated[0]);
        tracker.scheduleNotifications(app);
        await(() -> alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * Stores a car with a start reading of 1000 km and a plate; name and address may be null for a
     * car without a Bluetooth device.
     */
    private static void storeCar(String name, String address) {
        Car car = new Car(name, address, 1000);
        car.setLicensePlate("B-DN 123");
        get((Callbackable<Car> cb) -> StorageHelper.sharedInstance.createOrUpdateCar(car, cb));
    }

    /**
     * Builds a gps fix; accuracy is in metres and time in epoch milliseconds.
     */
    private static Location fix(double latitude, double longitude, float accuracy, long time) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    private static List<MPLocation> locations(Track track) {
        return get(cb -> StorageHelper.sharedInstance.getLocationsForTrack(track, cb));
    }

    /**
     * The tests read index 0 as the track stored last.
     */
    private static List<Track> latestTracks() {
        return get(cb -> StorageHelper.sharedInstance.fetchLatestTracks(cb, null));
    }

    /**
     * Takes the device from the default adapter by address and sets its name on the shadow, so
     * receivers see both name and address.
     */
    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * A broadcast intent carrying the device in EXTRA_DEVICE, shaped like the system's ACL and
     * found events.
     */
    private static Intent bt(String action, BluetoothDevice device) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    /**
     * Skips started services of other classes and returns the first one of the given class; a
     * matching intent must be queued.
     */
    private Intent nextService(Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }
}
