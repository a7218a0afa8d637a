/*
 * Checks the main track list against tracks written straight into storage: day headers and order,
 * kilometre totals with shares, the filter screen's round trip, merging two tracks, the unchecked
 * count and the app reset. Most tests seed one car and three checked tracks with carAndTwoDays,
 * open TracksListActivity, and wait until the adapter has loaded, since its fetches are delayed.
 * Screens that return results are driven by hand: the filter activity is built from the intent the
 * list started, its result is fed back with receiveResult, and the throttled fetch is then run by
 * advancing the main looper.
 */
package de.dordenia.app.dordenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.dordenia.app.dordenia.models.Car;
import de.dordenia.app.dordenia.models.Destination;
import de.dordenia.app.dordenia.models.MPLocation;
import de.dordenia.app.dordenia.models.Track;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** J3, J6, J11, J12, J14: the main list, its filter, connecting tracks, unchecked count, reset. */
public class TracksListTest extends AppTestBase {

    /**
     * Short name for the shared store all helpers write to.
     */
    static StorageHelper store() {
        return StorageHelper.sharedInstance;
    }

    /**
     * Inserts a track of the given type, distance in metres and start hour on a day of March 2024,
     * with a fixed 10 minute duration, and returns it once stored.
     */
    static Track track(String type, double meters, int day, int hour, boolean checked) {
        Track track = new Track();
        track.setType(type);
        track.setDistance(meters);
        track.setDuration(600_000);
        track.setChecked(checked);
        Calendar c = Calendar.getInstance();
        // Seconds are set to 0; the milliseconds stay those of the current time.
        c.set(2024, Calendar.MARCH, day, hour, 0, 0);
        track.setStartTime(c.getTime());
        return get(cb -> store().insertTrack(track, cb));
    }

    /** A car at 12000 km; private 10 km on 01.03., business 20 km and commute 10 km on 02.03. */
    private List<Track> carAndTwoDays() {
        // Start reading 12000 km; the list's total of 12040 adds the three tracks' 40 km.
        Car car = new Car("Golf", "00:11:22:33:44:55", 12000);
        car.setLicensePlate("B-DN 1");
        get((Callbackable<Car> cb) -> store().createOrUpdateCar(car, cb));
        // Inserted oldest first, so ids rise in the order 01.03. private, 02.03. business, 02.03.
        // commute.
        return List.of(track("private", 10_000, 1, 8, true), track("business", 20_000, 2, 9, true),
                track("commute", 10_000, 2, 17, true));
    }

    private static TracksListActivity mainScreen() {
        return Robolectric.buildActivity(TracksListActivity.class).setup().get();
    }

    /**
     * The list's adapter, cast to read its rows and count.
     */
    private static TracksListAdapter adapter(Activity main) {
        return (TracksListAdapter) ((ListView) main.findViewById(R.id.tracks_list_view)).getAdapter();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the adapter's delayed (throttled) fetch. */
    private static void passThrottle() {
        // 1100 ms is just over the 1 s between the adapter's fetches, so a pending fetch runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Only the private text is awaited; the business and commute texts are then read directly.
     */
    private static void assertKm(Activity main, String priv, String business, String commute) {
        await(() -> text(main, R.id.tracks_list_total_km_private_text_view).equals(priv));
        assertEquals(business, text(main, R.id.tracks_list_total_km_business_text_view));
        assertEquals(commute, text(main, R.id.tracks_list_total_km_commute_text_view));
    }

    @Test
    public void listShowsDayHeadersTotalsPercentagesAndCensoredPrivatePlaces() {
        // Censoring on, so the private row below shows its places as "Privat".
        RuntimeEnvironment.getApplication().getSharedPreferences("MoneyPenny", 0).edit()
                .putBoolean("censore_private_tracks", true).commit();
        List<Track> tracks = carAndTwoDays();
        TracksListActivity main = mainScreen();
        TracksListAdapter adapter = adapter(main);
        // Five rows: two day headers plus three tracks.
        await(() -> adapter.getCount() == 5);

        // Newest day first, and within 02.03. the 17:00 commute comes before the 09:00 business
        // track.
        assertEquals("02.03.2024", ((TracksListSeparator) adapter.getItem(0)).title);
        assertEquals(tracks.get(2).getId(), ((Track) adapter.getItem(1)).getId());
        assertEquals(tracks.get(1).getId(), ((Track) adapter.getItem(2)).getId());
        assertEquals("01.03.2024", ((TracksListSeparator) adapter.getItem(3)).title);
        assertEquals(tracks.get(0).getId(), ((Track) adapter.getItem(4)).getId());

        // 12000 km start plus 10 + 20 + 10 km of tracks.
        await(() -> text(main, R.id.tracks_list_total_km_text_view).equals("Kilometerstand: 12040 km"));
        // Shares of the 40 km: 10 km is 25 %, 20 km is 50 %.
        assertKm(main, "Privat: 10 km (25 %)", "Geschäftlich: 20 km (50 %)", "Arbeitsweg: 10 km (25 %)");

        // Row 4 is the private track; with censoring on, both of its places read "Privat".
        View privateRow = adapter.getView(4, null, main.findViewById(R.id.tracks_list_view));
        assertEquals("Privat", ((TextView) privateRow.findViewById(R.id.tracks_list_item_start_destination_text_view)).getText());
        assertEquals("Privat", ((TextView) privateRow.findViewById(R.id.tracks_list_item_end_destination_text_view)).getText());
    }

    @Test
    public void filterNarrowsListAndKmAndUnsetShowsAllAgain() {
        carAndTwoDays();
        TracksListActivity main = mainScreen();
        await(() -> adapter(main).getCount() == 5);

        // Only 02.03.2024, commute left out: business alone is left.
        TracksFilterActivity filter = openFilter(main);
        ((CheckBox) filter.findViewById(R.id.tracks_filter_commute_checkbox)).setChecked(false);
        ((CheckBox) filter.findViewById(R.id.tracks_filter_time_filter_checkbox)).setChecked(true);
        ((DatePicker) filter.findViewById(R.id.tracks_filter_from_date_picker)).updateDate(2024, Calendar.MARCH, 2);
        ((DatePicker) filter.findViewById(R.id.tracks_filter_to_date_picker)).updateDate(2024, Calendar.MARCH, 2);
        // One day header plus the business track leave 2 rows; the shares now come from the 20 km
        // alone, hence 100 %.
        deliver(main, filter, R.id.tracks_filter_set_button);
        await(() -> adapter(main).getCount() == 2);
        assertKm(main, "Privat: 0 km (0 %)", "Geschäftlich: 20 km (100 %)", "Arbeitsweg: 0 km (0 %)");
        // The filter button shows the chosen date range and the types still selected.
        assertEquals("02.03.24 - 02.03.24 Privat Geschäftlich", text(main, R.id.tracks_list_filter_button));

        TracksFilterActivity again = openFilter(main);
        // The filter screen reopens with the earlier choice kept.
        assertFalse(((CheckBox) again.findViewById(R.id.tracks_filter_commute_checkbox)).isChecked());
        deliver(main, again, R.id.tracks_filter_unset_button);
        await(() -> adapter(main).getCount() == 5);
        assertKm(main, "Privat: 10 km (25 %)", "Geschäftlich: 20 km (50 %)", "Arbeitsweg: 10 km (25 %)");
        assertEquals("Kein Filter", text(main, R.id.tracks_list_filter_button));
    }

    /**
     * Clicks the filter button, checks that it asked TracksFilterActivity for a result, and builds
     * that screen from the same intent; peek leaves the request queued for deliver to take.
     */
    private static TracksFilterActivity openFilter(TracksListActivity main) {
        main.findViewById(R.id.tracks_list_filter_button).performClick();
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(TracksFilterActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TracksFilterActivity.class, intent).setup().get();
    }

    /**
     * Clicks a button that finishes the filter screen, hands its result code and intent to the
     * list as a returned result, then runs the delayed fetch.
     */
    private static void deliver(TracksListActivity main, TracksFilterActivity filter, int button) {
        filter.findViewById(button).performClick();
        assertTrue(filter.isFinishing());
        ShadowActivity shadowFilter = shadowOf(filter);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, shadowFilter.getResultCode(), shadowFilter.getResultIntent());
        passThrottle();
    }

    @Test
    public void connectingTwoAdjacentTracksMergesThem() {
        List<Track> tracks = carAndTwoDays();
        TracksListActivity main = mainScreen();
        ListView list = main.findViewById(R.id.tracks_list_view);
        await(() -> adapter(main).getCount() == 5);

        // Positions 1 and 2 are the two tracks of 02.03.; checking both opens the list's action
        // mode.
        list.setItemChecked(1, true);
        list.setItemChecked(2, true);
        // The framework keeps the action mode in a private field of the list, read by reflection.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertTrue(mode.getMenu().findItem(R.id.menu_track_item_connect).isVisible());
        mode.getMenu().performIdentifierAction(R.id.menu_track_item_connect, 0);

        // The mode closes once merging is done.
        await(() -> ReflectionHelpers.getField(list, "mChoiceActionMode") == null);
        passThrottle();
        // Four rows: the two tracks of 02.03. became one.
        await(() -> adapter(main).getCount() == 4);
        List<Track> latest = get(cb -> store().fetchLatestTracks(cb, null));
        Track merged = latest.get(0);
        // The merged distance is 20 + 10 km and the duration twice 10 minutes.
        assertEquals(30_000, merged.getDistance(), 0.1);
        assertEquals(1_200_000, merged.getDuration());
        // The 01.03. track follows the merged one, and the merged track has a new id above all
        // three originals.
        assertEquals(tracks.get(0).getId(), latest.get(1).getId());
        assertTrue(merged.getId() > tracks.get(2).getId());
    }

    @Test
    public void uncheckedCountShowsLatestUncheckedTracksOnly() {
        carAndTwoDays(); // all checked
        // Two unchecked tracks on 03.03., next to the three checked ones.
        Track unchecked = track("business", 5000, 3, 8, false);
        Track edited = track("commute", 5000, 3, 9, false);
        get((Callbackable<Track> cb) -> store().updateTrack(edited, cb, false)); // the old version stays unchecked

        List<Track> list = get(store()::fetchLatestUncheckedTracks);
        // Two tracks come back, although the old version of the edited track also stays unchecked.
        assertEquals(2, list.size());
        assertEquals(edited.getId(), list.get(0).getId());
        assertEquals(unchecked.getId(), list.get(1).getId());

        TracksListActivity main = mainScreen();
        // The unchecked button shows the same count.
        await(() -> text(main, R.id.tracks_list_unchecked_button).equals("2"));
    }

    @Test
    public void resetDeletesAllButKeepsTheCarDevice() {
        List<Track> tracks = carAndTwoDays();
        // A location tied to the first track and a place tied to that location, so the reset must
        // remove tracks, locations and places.
        MPLocation location = new MPLocation();
        location.setTrackId(tracks.get(0).getId());
        get((Callbackable<MPLocation> cb) -> store().insertLocation(location, cb));
        Destination place = new Destination();
        place.setName("Büro");
        place.setLocationId(location.getId());
        get((Callbackable<Destination> cb) -> store().insertDestination(place, cb));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The reset asks in a dialog; its positive button confirms.
        settings.findViewById(R.id.settings_reset_app_button).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(settings::isFinishing);

        // Tracks, locations and places are all gone after the reset.
        assertTrue(get((Callbackable<List<Track>> cb) -> store().fetchTracks(cb, null)).isEmpty());
        assertNull(get((Callbackable<MPLocation> cb) -> store().findLocationById(location.getId(), cb)));
        assertNull(get((Callbackable<Destination> cb) -> store().findDestinationById(place.getId(), cb)));
        // The car keeps its name and address, while the plate and start reading are cleared to
        // empty and 0.
        Car car = get(store()::fetchCar);
        assertEquals("Golf", car.getName());
        assertEquals("00:11:22:33:44:55", car.getAddress());
        assertEquals("", car.getLicensePlate());
        assertEquals(0, car.getStartKm(), 0);
    }
}
