/*
 * Drives the place picker, track creation and editing, and the route-distance calculation through
 * real activities under Robolectric, then checks what StorageHelper stored. Each screen action is
 * followed by waiting on the asynchronous storage callbacks before anything is asserted. Tests
 * that need route distances first launch a local route server that answers 1.3 times the straight
 * line, and point MapsApiService's base URL property at it; the @After method clears that property
 * and ends the process. The shared helpers pick places, run geocoder searches and read tracks
 * back, either only the latest versions or every version.
 */
package de.dordenia.app.dordenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import de.dordenia.app.dordenia.models.MPLocation;
import de.dordenia.app.dordenia.models.Track;
import de.dordenia.app.dordenia.util.MapsApiService;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/** J9 places, J10 create/edit, and the route rule of calculateAndOptimizeDistance. */
public class PlacesTest extends AppTestBase {

    /**
     * Null unless startRouteStub ran in this test, which is why stopRouteStub checks it before
     * destroying.
     */
    private Process stub;

    /** The route stand-in (stubs/server) with routes 1.3 times the straight line. */
    private void startRouteStub() throws IOException {
        // Runs StubServer.java through the same JDK's java launcher as a source file, with port
        // argument 0 and a route factor of 1.3; its error output is dropped so it cannot block on
        // a full pipe.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dstub.routeFactor=1.3",
                "stubs/server/StubServer.java", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The server's first output line is read as the port it bound; readLine blocks until that
        // line arrives.
        String port = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        System.setProperty(MapsApiService.BASE_URL_PROPERTY, "http://127.0.0.1:" + port);
    }

    /**
     * Runs after every test, so a base URL or server process left by one test never reaches the
     * next.
     */
    @After
    public void stopRouteStub() {
        // Clearing the property first keeps later tests from calling a port whose process is gone.
        System.clearProperty(MapsApiService.BASE_URL_PROPERTY);
        if (stub != null) stub.destroy();
    }

    @Test
    public void startPlaceWithCustomerNameIsStoredAndReplacedAsNewVersion() {
        Track track = new Track();
        StorageHelper.sharedInstance.insertTrack(track, null);
        // insertTrack reports back asynchronously, so the test waits until the single row exists.
        await(() -> tracks(false).size() == 1);
        // The track is re-read from storage so the details screen gets the stored row, with its
        // ids, not the unsaved object.
        Intent details = new Intent(RuntimeEnvironment.getApplication(), TrackDetailsActivity.class)
                .putExtra(TrackDetailsActivity.TRACK_EXTRA, tracks(false).get(0));
        TrackDetailsActivity screen = Robolectric.buildActivity(TrackDetailsActivity.class, details).setup().get();
        settle();

        // Picks the start place with customer name "Kunde Meier"; the lambda plays the real picker
        // activity on the request the details screen started.
        pick(screen, R.id.destination_picker_start_layout, "Kunde Meier", request -> {
            assertEquals(DordeNiaPlacePickerActivity.class.getName(), request.getComponent().getClassName());
            DordeNiaPlacePickerActivity picker = Robolectric.buildActivity(DordeNiaPlacePickerActivity.class, request).setup().get();
            // With the geocoder returning no addresses, the picker shows its nothing-found text,
            // lists no hits and stays open.
            ListView hits = search(picker, "Nirgendwo", Collections.emptyList());
            assertEquals(picker.getString(R.string.place_picker_nothing_found),
                    ((TextView) picker.findViewById(R.id.place_picker_message_text_view)).getText().toString());
            assertEquals(0, hits.getCount());
            assertFalse(picker.isFinishing());

            Address address = new Address(Locale.GERMANY);
            address.setFeatureName("Bäckerei Schmidt");
            address.setAddressLine(0, "Hauptstraße 5");
            address.setAddressLine(1, "10115 Berlin");
            address.setLatitude(52.53);
            address.setLongitude(13.38);
            // Clicking the first hit must finish the picker with RESULT_OK, and that result intent
            // is what pick hands back to the details screen.
            search(picker, "Hauptstraße 5", Collections.singletonList(address)).performItemClick(null, 0, 0);
            assertTrue(picker.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            return shadowOf(picker).getResultIntent();
        });
        // Storing the pick is asynchronous; the latest version gets a start destination id once it
        // is done.
        await(() -> tracks(true).get(0).getStartDestinationId() != null);
        Track picked = tracks(true).get(0);
        // The first pick on a track without a destination keeps version 1, while the later
        // replacement below raises it to 2.
        assertEquals(1, picked.getVersion());
        assertTrue(picked.getHasPickedDestination());
        assertEquals("Kunde Meier", picked.startDestination.getName());
        // The stored address is the address lines joined with ", ": "Hauptstraße 5" and "10115
        // Berlin" give "Hauptstraße 5, 10115 Berlin".
        assertEquals("Hauptstraße 5, 10115 Berlin", picked.startDestination.getAddress());
        // The lookup answers on a callback, so the result crosses threads through an
        // AtomicReference that the wait below polls.
        AtomicReference<MPLocation> location = new AtomicReference<>();
        StorageHelper.sharedInstance.findLocationById(picked.startDestination.getLocationId(), location::set);
        await(() -> location.get() != null);
        assertEquals(52.53, location.get().getLatitude(), 1e-9);
        assertEquals(13.38, location.get().getLongitude(), 1e-9);
        // The screen refreshes its start name asynchronously after the pick.
        await(() -> "Kunde Meier".equals(((TextView) screen.findViewById(
                R.id.track_details_start_destination_name_text_view)).getText().toString()));

        // Replacing the start place (customer name declined: the place's own name) -> version 2.
        pick(screen, R.id.destination_picker_start_layout, null, request -> placeResult("Büro", 52.40, 13.06));
        // Replacing the start place adds a row, so all versions count 2 while the latest holds the
        // new name.
        await(() -> tracks(true).get(0).getVersion() == 2);
        assertEquals("Büro", tracks(true).get(0).startDestination.getName());
        assertEquals(2, tracks(false).size());
    }

    @Test
    public void newTrackTakesRouteDistanceOfTwoPlacesAndEditMakesNewVersion() throws Exception {
        // This test needs route answers, so the local server must be running before any place is
        // picked.
        startRouteStub();
        TracksListActivity list = Robolectric.buildActivity(TracksListActivity.class).setup().get();
        settle();
        list.findViewById(R.id.tracks_list_add_track_button).performClick();
        Intent create = null;
        // Every started activity is drained and only the last one aimed at TrackEditActivity is
        // kept; any other starts are skipped.
        for (Intent next; (next = shadowOf(list).getNextStartedActivity()) != null; ) {
            if (TrackEditActivity.class.getName().equals(next.getComponent().getClassName())) create = next;
        }
        // DatePicker months are zero-based, so 2 below is March, matching GregorianCalendar(2024,
        // 2, 15, 8, 30) in the assertions.
        TrackEditActivity edit = Robolectric.buildActivity(TrackEditActivity.class, create).setup().get();
        ((DatePicker) edit.findViewById(R.id.track_edit_date_picker)).updateDate(2024, 2, 15);
        ((TimePicker) edit.findViewById(R.id.track_edit_time_picker)).setHour(8);
        ((TimePicker) edit.findViewById(R.id.track_edit_time_picker)).setMinute(30);
        ((EditText) edit.findViewById(R.id.track_edit_hours_edit_text)).setText("1");
        ((EditText) edit.findViewById(R.id.track_edit_minutes_edit_text)).setText("15");
        // Kept as a reference because the distance is filled in later by the route answer, not
        // typed.
        EditText distance = edit.findViewById(R.id.track_edit_distance_edit_text);
        // Saving before any place is picked must be refused: the screen stays open and no track is
        // stored.
        edit.findViewById(R.id.track_edit_save_button).performClick();
        settle();
        assertFalse(edit.isFinishing());
        assertTrue(tracks(false).isEmpty());

        pick(edit, R.id.destination_picker_start_layout, null, request -> placeResult("Zuhause", 52.52, 13.40));
        // The end place is only picked once the start place is set, so the route can be asked for
        // between both.
        await(() -> edit.track.startDestination != null);
        pick(edit, R.id.destination_picker_end_layout, null, request -> placeResult("Büro", 52.40, 13.06));
        // A non-empty distance field means the route answer came back.
        await(() -> distance.length() > 0);
        float[] straight = new float[1];
        Location.distanceBetween(52.52, 13.40, 52.40, 13.06, straight);
        // The field shows kilometres with a German decimal comma, e.g. "34,56" is parsed as 34.56.
        double km = Double.parseDouble(distance.getText().toString().replace(',', '.'));
        // Expected is the straight line times the route factor, straight[0] in metres divided by
        // 1000, with 1 % of the value as tolerance.
        assertEquals(1.3 * straight[0] / 1000, km, 0.01 * km);

        edit.findViewById(R.id.track_edit_save_button).performClick();
        await(edit::isFinishing);
        Track saved = tracks(false).get(0);
        assertEquals(1, tracks(false).size());
        // The field is in kilometres while the track stores metres, so 34.56 km must be 34560 m.
        assertEquals(km * 1000, saved.getDistance(), 1e-6);
        assertEquals(new GregorianCalendar(2024, 2, 15, 8, 30).getTime(), saved.getStartTime());
        // The typed 1 hour and 15 minutes are stored in milliseconds: 75 * 60000 = 4500000.
        assertEquals(75 * 60000, saved.getDuration());
        assertEquals("Zuhause", saved.startDestination.getName());
        assertEquals("Büro", saved.endDestination.getName());

        // Editing the distance stores a new version and returns it.
        Intent change = new Intent(RuntimeEnvironment.getApplication(), TrackEditActivity.class)
                .putExtra(TrackEditActivity.EDIT_TRACK_EXTRA, saved);
        // The edit screen is opened for the saved track through the edit extra, which is what puts
        // it in edit mode.
        TrackEditActivity second = Robolectric.buildActivity(TrackEditActivity.class, change).setup().get();
        settle();
        ((EditText) second.findViewById(R.id.track_edit_distance_edit_text)).setText("30,5");
        second.findViewById(R.id.track_edit_save_button).performClick();
        await(second::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        // The changed track comes back in the result intent under the same extra key it was passed
        // in with.
        Track returned = (Track) shadowOf(second).getResultIntent().getSerializableExtra(TrackEditActivity.EDIT_TRACK_EXTRA);
        Track latest = tracks(true).get(0);
        assertEquals(2, tracks(false).size());
        // The returned track is version 2 with 30500 m, keeps the original trackId, and carries
        // the id of the newest stored row.
        assertEquals(Arrays.asList(2, 30500.0, saved.getTrackId(), latest.getId()),
                Arrays.asList(returned.getVersion(), returned.getDistance(), returned.getTrackId(), returned.getId()));
        assertEquals(30500.0, latest.getDistance(), 1e-6);
    }

    @Test
    public void bigGapCountsItsRouteDistanceAndStraightLineWithoutAnswer() throws Exception {
        // The big-gap case needs route answers for the gap, so the local server is started first.
        startRouteStub();
        // p0 -> p1 about 550 m, p1 -> p2 (the gap) about 3.4 km
        double[][] points = {{52.500, 13.400}, {52.505, 13.400}, {52.535, 13.410}};
        // The straight-line lengths are worked out with the same Android call so the expected sums
        // use identical metres.
        float[] near = new float[1], gap = new float[1];
        Location.distanceBetween(52.500, 13.400, 52.505, 13.400, near);
        Location.distanceBetween(52.505, 13.400, 52.535, 13.410, gap);

        // Two callbacks are awaited; the second one carries the route-adjusted distance and the
        // big gap count.
        List<Track> answers = optimizeRecordedTrack(points, 2);
        assertEquals(1, answers.get(1).getBigGapCount());
        // Only the gap is replaced by its route length: near + 1.3 * gap, e.g. 556 + 1.3 * 3400 ≈
        // 4976 m, within 1 % of the gap.
        assertEquals(near[0] + 1.3 * gap[0], answers.get(1).getDistance(), 0.01 * gap[0]);
        // The answered distance must also be what the latest stored version holds.
        assertEquals(answers.get(1).getDistance(), tracks(true).get(0).getDistance(), 1e-6);

        // A second run on a track of the gap alone keeps its distance.
        Track gapOnly = optimizeRecordedTrack(new double[][]{points[1], points[2]}, 2).get(1);
        List<Track> again = Collections.synchronizedList(new ArrayList<>());
        // Optimising that result again must not apply the factor a second time; it should stay at
        // 1.3 * gap.
        StorageHelper.sharedInstance.calculateAndOptimizeDistance(RuntimeEnvironment.getApplication(), gapOnly, again::add);
        await(() -> again.size() >= 2);
        assertEquals(1.3 * gap[0], again.get(1).getDistance(), 0.01 * gap[0]);

        // No answer from the route service (closed port): 0.0 leaves the straight line.
        int closedPort;
        // Binding port 0 yields a free port; the socket closes at the end of the block, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Connections to that port are refused, so the route service never answers.
        System.setProperty(MapsApiService.BASE_URL_PROPERTY, "http://127.0.0.1:" + closedPort);
        // Only one callback is awaited here, because without a route answer no second one is
        // expected.
        answers = optimizeRecordedTrack(points, 1);
        // Waits until no thread named "MapsApiService" is alive, so a late callback cannot slip in
        // after the size check.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MapsApiService")));
        settle();
        assertEquals(1, answers.size());
        // With no route answer the distance stays the plain straight-line sum near + gap.
        assertEquals(near[0] + gap[0], answers.get(0).getDistance(), 0.01);
    }

    /** Stores a track with fixes at the points, a minute apart, and optimises it; waits for n callbacks. */
    private static List<Track> optimizeRecordedTrack(double[][] points, int n) {
        // A fresh Track's start time is the base for the fix times below.
        Track track = new Track();
        List<MPLocation> fixes = new ArrayList<>();
        for (int i = 0; i < points.length; i++) {
            MPLocation fix = new MPLocation();
            fix.setLatitude(points[i][0]);
            fix.setLongitude(points[i][1]);
            // Fix i gets start + (i + 1) minutes, so the first fix is one minute after the start,
            // e.g. 60000 ms, then 120000 ms.
            fix.setTime(track.getStartTime().getTime() + 60000L * (i + 1));
            fixes.add(fix);
        }
        // Callbacks may arrive on another thread, so the list is synchronized.
        List<Track> answers = Collections.synchronizedList(new ArrayList<>());
        // The steps are chained through callbacks: the track is stored first, then the fixes are
        // attached to the stored row, and only then is the distance calculated on the track that
        // has its fixes.
        StorageHelper.sharedInstance.insertTrack(track, stored -> StorageHelper.sharedInstance.addLocationsToTrack(stored, fixes,
                withFixes -> StorageHelper.sharedInstance.calculateAndOptimizeDistance(
                        RuntimeEnvironment.getApplication(), withFixes, answers::add)));
        // Returns once at least n answers are in; later ones can still be appended to the same
        // list.
        await(() -> answers.size() >= n);
        return answers;
    }

    /**
     * Clicks a slot of the screen's destination picker, lets picker turn the started request into
     * its result, hands that back and answers the customer-name question (null: no name).
     */
    private static void pick(Activity screen, int slotLayout, String customerName, Function<Intent, Intent> picker) {
        // Clicking the slot makes the screen start the picker for a result.
        screen.findViewById(slotLayout).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The picker function turns the request into a result intent, which is delivered as
        // RESULT_OK as if the picker had returned.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, picker.apply(request.intent));
        // The place result raises the customer-name question as the newest dialog.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        if (customerName == null) {
            // Declining keeps the place's own name, and no name dialog follows.
            question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            return;
        }
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // dialog buttons answer through the looper
        // After accepting and idling the looper, the newest dialog is the one that asks for the
        // name.
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The name dialog's field is found by searching its window's view tree.
        firstEditText(nameDialog.getWindow().getDecorView()).setText(customerName);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search of the view tree that returns the first EditText met, or null when there
     * is none.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // Views that are not ViewGroups end the loop at once, so their children are never read.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Builds a picker result for a place whose address is the name plus " Straße 1", e.g. "Büro
     * Straße 1".
     */
    private static Intent placeResult(String name, double latitude, double longitude) {
        Place place = Place.builder().setName(name).setAddress(name + " Straße 1").setLatLng(new LatLng(latitude, longitude)).build();
        // The place goes in under the picker's EXTRA_PLACE key.
        return new Intent().putExtra(DordeNiaPlacePickerActivity.EXTRA_PLACE, place);
    }

    /** Types the query into the picker and searches with the geocoder answering the addresses. */
    private static ListView search(DordeNiaPlacePickerActivity picker, String query, List<Address> answer) {
        // Every geocoder lookup in this picker returns exactly the given addresses, and an empty
        // list means no hits.
        shadowOf(picker.getGeocoder()).setFromLocation(answer);
        ((EditText) picker.findViewById(R.id.place_picker_search_edit_text)).setText(query);
        picker.findViewById(R.id.place_picker_search_button).performClick();
        // The wait ends when the search button is enabled again, which the test takes as the
        // search having finished.
        await(() -> picker.findViewById(R.id.place_picker_search_button).isEnabled());
        return picker.findViewById(R.id.place_picker_results_list_view);
    }

    /** Latest versions, or every version, with their destinations. */
    private static List<Track> tracks(boolean latest) {
        // The flag picks which fetch receives the callback: only the latest version of each track,
        // or every stored row.
        return get(cb -> {
            if (latest) StorageHelper.sharedInstance.fetchLatestTracks(cb, null);
            else StorageHelper.sharedInstance.fetchTracks(cb, null);
        });
    }
}
