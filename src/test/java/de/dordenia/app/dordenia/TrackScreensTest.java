/*
 * Drives the track details screen, its type picker, the edit screen and the unchecked tracks list
 * against real storage and checks which track versions they write. Tracks are stored through the
 * callback-based StorageHelper and read back as all versions of one trackId, sorted by version,
 * with the last one taken as latest. Each screen action is followed by waiting until the stored
 * rows or the views reach the expected state, since storage answers asynchronously.
 */
package de.dordenia.app.dordenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import de.dordenia.app.dordenia.models.Car;
import de.dordenia.app.dordenia.models.Track;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** J7 track details, J8 type picker, J10 editing a stored track, J12 unchecked tracks list. */
public class TrackScreensTest extends AppTestBase {

    /**
     * Every stored track lasts 150000 ms, two and a half minutes, and the stored row returned
     * carries its ids.
     */
    private static Track store(Date start, double meters, String type) {
        Track track = new Track();
        track.setStartTime(start);
        track.setDistance(meters);
        track.setDuration(150000);
        track.setType(type);
        return get(cb -> StorageHelper.sharedInstance.insertTrack(track, cb));
    }

    /** Every stored row (all versions) of the track with this trackId, oldest version first. */
    private static List<Track> versions(int trackId) {
        // Reads every version of every track, then keeps the rows of this trackId.
        List<Track> all = get(cb -> StorageHelper.sharedInstance.fetchTracks(cb, null));
        List<Track> rows = new ArrayList<>();
        for (Track t : all) if (t.getTrackId() == trackId) rows.add(t);
        // Sorts by version ascending, so index 0 is version 1.
        rows.sort((a, b) -> a.getVersion() - b.getVersion());
        return rows;
    }

    /**
     * The highest version is the last row; an unknown trackId leaves no rows, and get(-1) then
     * throws.
     */
    private static Track latest(int trackId) {
        List<Track> rows = versions(trackId);
        return rows.get(rows.size() - 1);
    }

    /**
     * The intent names no class; buildActivity sets the component.
     */
    private static TrackDetailsActivity details(Track track) {
        Intent intent = new Intent().putExtra(TrackDetailsActivity.TRACK_EXTRA, track);
        return Robolectric.buildActivity(TrackDetailsActivity.class, intent).setup().get();
    }

    /**
     * Reads a view's text as a plain String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowDistanceOdometerDateAndToggleCheck() {
        // The car is stored before the tracks, because the odometer readings on the details screen
        // are computed from it.
        StorageHelper.sharedInstance.createOrUpdateCar(new Car("Auto", "00:11:22:33:44:55", 1000), null);
        Calendar start = Calendar.getInstance();
        start.set(2024, Calendar.MARCH, 5, 14, 7, 0);
        // Expected readings: start 1250,50 km is 1000 plus the 250,50 km of this earlier track,
        // and the end adds this track's 12,34 km.
        store(new Date(start.getTimeInMillis() - 86400000L), 250500, "");
        store(new Date(start.getTimeInMillis() + 86400000L), 99000, ""); // later: not counted
        Track track = store(start.getTime(), 12340, "");

        TrackDetailsActivity screen = details(track);
        // The odometer is filled in asynchronously, so the test waits for the start reading before
        // checking the other fields.
        await(() -> text(screen, R.id.track_details_start_km_text_view).equals("1250,50 km"));
        assertEquals("1262,84 km", text(screen, R.id.track_details_end_km_text_view));
        // 150000 ms is 2.5 minutes and is shown as "2 Minuten", so the minutes are cut down, not
        // rounded.
        assertEquals(">> 12,34 km >> 2 Minuten >>", text(screen, R.id.track_details_distance_duration_text_view));
        assertEquals("05.03.2024", text(screen, R.id.track_details_date_text_view));
        assertEquals("14:07", text(screen, R.id.track_details_time_text_view));

        View indicator = screen.findViewById(R.id.track_details_checked_text_view);
        // An unchecked track hides the checked indicator.
        assertEquals(View.GONE, indicator.getVisibility());
        screen.findViewById(R.id.track_details_check_button).performClick();
        // The check must reach both the stored latest version and the indicator before the toggle
        // back.
        await(() -> latest(track.getTrackId()).getChecked() && indicator.getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.track_details_check_button).performClick();
        await(() -> !latest(track.getTrackId()).getChecked() && indicator.getVisibility() == View.GONE);
        // Checking and unchecking change the same row; no new version is added.
        assertEquals(1, versions(track.getTrackId()).size());
    }

    @Test
    public void privateAndCommuteStoredAtOnceAndAChangedTypeMakesANewVersion() {
        // An empty type stands for a track that has no type yet.
        Track track = store(new Date(), 5000, "");
        TrackDetailsActivity screen = details(track);
        settle();

        screen.findViewById(R.id.type_picker_private_button).performClick();
        // Setting a first type on an untyped track updates the existing row, so there is still
        // only version 1.
        await(() -> "private".equals(latest(track.getTrackId()).getType()));
        assertEquals(1, versions(track.getTrackId()).size());

        screen.findViewById(R.id.type_picker_commute_button).performClick();
        // Changing an existing type adds version 2 instead of overwriting.
        await(() -> versions(track.getTrackId()).size() == 2);
        List<Track> rows = versions(track.getTrackId());
        // The old row is flagged as changed and keeps "private"; only the new row carries
        // "commute".
        assertTrue(rows.get(0).getHasBeenChanged());
        assertEquals("private", rows.get(0).getType());
        assertFalse(rows.get(1).getHasBeenChanged());
        assertEquals(2, rows.get(1).getVersion());
        assertEquals("commute", rows.get(1).getType());
    }

    /**
     * Waits until the newest dialog has exactly this title, then returns it.
     */
    private static AlertDialog dialogTitled(String title) {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void giveReason(String reason) {
        // The reason dialog's own view is its EditText, which is filled in and confirmed.
        AlertDialog dialog = dialogTitled("Zweck");
        ((EditText) shadowOf(dialog).getView()).setText(reason);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void businessAsksForPartnerPlaceThenForTheReason() {
        Track track = store(new Date(), 5000, "");
        TrackDetailsActivity screen = details(track);
        settle();

        // No place picked yet: the business partner is asked for first, through the place picker
        screen.findViewById(R.id.type_picker_business_button).performClick();
        // Accepting the business-partner dialog opens the place picker for a result.
        dialogTitled("Geschäftspartner").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DordeNiaPlacePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        Place place = Place.builder().setName("Kunde GmbH").setAddress("Hauptstr. 1, Berlin")
                .setLatLng(new LatLng(52.52, 13.40)).build();
        // The place is delivered under the literal key "place_Id", as if the picker had answered.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("place_Id", place));
        // Declining the customer name keeps the place's own name before the reason is asked.
        dialogTitled("Kundenname hinzufügen?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        giveReason("Kundentermin");
        // The business type is only stored once the reason has been given.
        await(() -> "business".equals(latest(track.getTrackId()).getType()));
        Track stored = latest(track.getTrackId());
        assertEquals("Kundentermin", stored.getReason());
        assertTrue(stored.getHasPickedDestination());
        // The picked place is stored as the start destination.
        assertNotNull(stored.getStartDestinationId());

        // With a picked place, business goes straight to the reason
        screen.findViewById(R.id.type_picker_business_button).performClick();
        // With a place already picked, the partner question is skipped and the reason dialog opens
        // at once.
        giveReason("Messe");
        await(() -> "Messe".equals(latest(track.getTrackId()).getReason()));
        assertEquals("business", latest(track.getTrackId()).getType());
    }

    @Test
    public void editSavedUntouchedKeepsVersionDistanceAndDuration() {
        // Stored as "private" with 12345 m and 150000 ms, the values the unchanged save must keep.
        Track track = store(new Date(), 12345, "private");
        Intent intent = new Intent().putExtra(TrackEditActivity.EDIT_TRACK_EXTRA, track);
        TrackEditActivity edit = Robolectric.buildActivity(TrackEditActivity.class, intent).setup().get();
        // Saving without any change must finish the screen without adding a version or recomputing
        // distance or duration.
        edit.findViewById(R.id.track_edit_save_button).performClick();
        await(edit::isFinishing);
        assertEquals(1, versions(track.getTrackId()).size());
        assertEquals(12345, latest(track.getTrackId()).getDistance(), 0);
        assertEquals(150000, latest(track.getTrackId()).getDuration());
    }

    @Test
    public void uncheckedListChecksOnlyTypedTracksAndClosesWhenEmpty() {
        // The typed track starts an hour earlier, so in the newest-first list it is row 1 and the
        // untyped one row 0.
        Track typed = store(new Date(System.currentTimeMillis() - 3600000L), 5000, "private");
        Track untyped = store(new Date(), 7000, "");
        UncheckedTracksListActivity screen = Robolectric.buildActivity(UncheckedTracksListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.unchecked_tracks_list_view);
        // The list loads asynchronously; both unchecked tracks must be shown before rows are used.
        await(() -> list.getAdapter().getCount() == 2);
        // A result with no business pick begun here (as after the screen was recreated) is dropped
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent());

        // Newest first; without a type the check button stores nothing
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.unchecked_tracks_list_item_check_button).performClick();
        settle();
        // Without a type, the check button leaves the track unchecked.
        assertFalse(latest(untyped.getTrackId()).getChecked());

        list.performItemClick(row, 0, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(TrackDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The details screen gets the clicked track under the "TRACK_EXTRA" key, matched by row
        // id.
        assertEquals(untyped.getId(), ((Track) opened.getSerializableExtra("TRACK_EXTRA")).getId());

        list.getAdapter().getView(1, null, list)
                .findViewById(R.id.unchecked_tracks_list_item_check_button).performClick();
        // Checking the typed track removes it from the list.
        await(() -> list.getAdapter().getCount() == 1);
        assertTrue(latest(typed.getTrackId()).getChecked());

        // Picking a type on the last row checks it, and the empty list closes the screen
        list.getAdapter().getView(0, null, list).findViewById(R.id.type_picker_commute_button).performClick();
        // Picking a type on the only remaining row checks it, and the list, now empty, finishes
        // the screen.
        await(screen::isFinishing);
        Track last = latest(untyped.getTrackId());
        assertTrue(last.getChecked());
        assertEquals("commute", last.getType());
    }
}
