/*
 * Tests the storage rules that list screens depend on by running StorageHelper's shared instance
 * against real inserts and read-backs. Small helpers insert tracks and locations, and get turns
 * each callback-style storage call into a returned value. The cases check four rules. Reverse
 * geocoding must run off the main thread and store nothing when the geocoder answers null. A
 * versioning update must supersede the old row and move its locations. The ignore_type_ filters
 * must shape lists and per-type sums. Deleting empty tracks must keep running, typed-in and
 * located tracks.
 */
package de.dordenia.app.dordenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import de.dordenia.app.dordenia.AppTestBase;
import de.dordenia.app.dordenia.models.CountPerType;
import de.dordenia.app.dordenia.models.MPLocation;
import de.dordenia.app.dordenia.models.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The storage rules the list jobs rest on: versions, filters, per-type sums, empty tracks, reverse geocoding. */
public class StorageRulesTest extends AppTestBase {

    private static StorageHelper store() {
        return StorageHelper.sharedInstance;
    }

    private static Track track(String type, double meters, long duration) {
        Track track = new Track();
        track.setType(type);
        track.setDistance(meters);
        track.setDuration(duration);
        // Returns the track handed back through the insert callback, so callers can read the id
        // storage assigned.
        return get(cb -> store().insertTrack(track, cb));
    }

    private static MPLocation location(Integer trackId) {
        MPLocation location = new MPLocation();
        location.setTrackId(trackId);
        return get(cb -> store().insertLocation(location, cb));
    }

    private static List<Integer> latestIds(HashMap<String, Object> filters) {
        List<Track> tracks = get(cb -> store().fetchLatestTracks(cb, filters));
        // Sorting makes the comparison independent of the order fetchLatestTracks returns rows in;
        // null filters mean no filter map at all.
        return tracks.stream().map(Track::getId).sorted().collect(Collectors.toList());
    }

    private static Map<String, Double> perType(HashMap<String, Object> filters) {
        List<CountPerType> sums = get(cb -> store().calculateTotalMetersPerType(filters, cb));
        // Collectors.toMap throws on a repeated key, so this also checks that each type appears in
        // only one sum row.
        return sums.stream().collect(Collectors.toMap(c -> c.type, c -> c.distance));
    }

    private static HashMap<String, Object> filter(String key, Object value) {
        HashMap<String, Object> filters = new HashMap<>();
        filters.put(key, value);
        return filters;
    }

    /** A device without a geocoding backend: every lookup answers null; notes if it ran on the main thread. */
    @Implements(Geocoder.class)
    public static class NoBackendGeocoder {
        /**
         * Synchronized because lookups append from background threads while the test thread polls
         * the size.
         */
        static final List<Boolean> onMainThread = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Records true for a lookup on the main looper and false otherwise, so the expected
            // list is all false.
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            return null;
        }
    }

    @Test
    @Config(shadows = NoBackendGeocoder.class)
    public void reverseGeocodingLooksUpOffTheMainThreadAndStoresNothingWithoutBackend() {
        // Null type, zero distance and zero duration; the two locations give the geocoder work,
        // and the test waits for exactly two lookups.
        Track track = track(null, 0, 0);
        location(track.getId());
        location(track.getId());

        store().reverseGeocodeDestinations(RuntimeEnvironment.getApplication(), track, t -> { });
        await(() -> NoBackendGeocoder.onMainThread.size() == 2);
        // Waits for any follow-up storage work after the lookups before asserting that no
        // destination ids were written.
        settle();
        assertEquals(List.of(false, false), NoBackendGeocoder.onMainThread);
        Track stored = get((Callbackable<List<Track>> cb) -> store().fetchTracks(cb, null)).get(0);
        assertNull(stored.getStartDestinationId());
        assertNull(stored.getEndDestinationId());
    }

    @Test
    public void newVersionSupersedesOldRowAndTakesItsLocations() {
        Track track = track("business", 1000, 60_000);
        // Marks the first version checked so the test can show that the new version starts
        // unchecked.
        track.setChecked(true);
        get((Callbackable<Track> cb) -> store().updateTrack(track, cb));
        int oldId = track.getId();
        int trackId = track.getTrackId();
        location(oldId);
        location(oldId);

        get((Callbackable<Track> cb) -> store().updateTrack(track, cb, false));

        // Both versions stay stored: the old row is flagged changed at version 1, and the new one
        // is version 2 with the same trackId.
        List<Track> all = get(cb -> store().fetchTracks(cb, null));
        assertEquals(2, all.size());
        Track old = all.stream().filter(t -> t.getId() == oldId).findFirst().get();
        Track now = all.stream().filter(t -> t.getId() != oldId).findFirst().get();
        assertTrue(old.getHasBeenChanged());
        assertEquals(1, old.getVersion());
        assertFalse(now.getHasBeenChanged());
        assertEquals(2, now.getVersion());
        assertEquals(trackId, (int) now.getTrackId());
        assertFalse(now.getChecked());
        assertEquals(0, (int) get((Callbackable<Integer> cb) -> store().getLocationsCountForTrack(old, cb)));
        assertEquals(2, (int) get((Callbackable<Integer> cb) -> store().getLocationsCountForTrack(now, cb)));

        // Only the latest version is listed and counted.
        assertEquals(List.of(now.getId()), latestIds(null));
        // 1000 m gives 1.0 km; counting the superseded row as well would give 2.0.
        assertEquals(1.0, get((Callbackable<Double> cb) -> store().calculateTotalKmTilDate(new Date(), cb)), 0.001);
        assertEquals(Map.of("business", 1000.0), perType(new HashMap<>()));
    }

    @Test
    public void ignoreFlagsLeaveOutTypesAndEmptyTypeOnlyWithoutIgnoredType() {
        int priv = track("private", 1000, 1).getId();
        int business = track("business", 2000, 1).getId();
        int commute = track("commute", 3000, 1).getId();
        // The empty string stands for an untyped track, which the filter cases treat apart from
        // named types.
        int untyped = track("", 4000, 1).getId();

        // Ignoring business drops both the business track and the untyped one.
        assertEquals(List.of(priv, commute), latestIds(filter("ignore_type_business", true)));
        // A flag set to false ignores nothing, so the untyped track stays listed.
        assertEquals(List.of(priv, business, commute, untyped), latestIds(filter("ignore_type_private", Boolean.FALSE)));
        assertEquals(Map.of("private", 1000.0, "business", 2000.0),
                perType(filter("ignore_type_commute", true)));
        // Without any ignore flag, the empty type gets its own sum.
        assertEquals(Map.of("private", 1000.0, "business", 2000.0, "commute", 3000.0, "", 4000.0),
                perType(new HashMap<>()));
    }

    @Test
    public void deleteEmptyKeepsRunningTypedInAndTracksWithLocations() {
        // No duration, so it counts as still running and survives the delete.
        int running = track(null, 0, 0).getId();
        Track typedIn = new Track();
        typedIn.setDuration(60_000);
        // Has a duration but no distance or locations; the picked destination alone keeps it.
        typedIn.setHasPickedDestination(true);
        get((Callbackable<Track> cb) -> store().insertTrack(typedIn, cb));
        int withFixes = track(null, 0, 60_000).getId();
        location(withFixes);
        // A location without a track must not count for any track.
        location(null); // a place's position belongs to no track
        track(null, 0, 60_000); // ended, no distance, no fixes

        get(store()::deleteEmptyTracks);

        List<Track> left = get(cb -> store().fetchTracks(cb, null));
        // Only the ended track with no distance and no locations is removed.
        assertEquals(List.of(running, typedIn.getId(), withFixes),
                left.stream().map(Track::getId).sorted().collect(Collectors.toList()));
    }
}
