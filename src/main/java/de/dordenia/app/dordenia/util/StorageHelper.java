/*
 * Stores and reads a location-tracking app's tracks, recorded locations, destinations and car
 * through one Room database held by a shared singleton. initDb must run before any other method,
 * because each of them reaches the DAOs through db. Nearly every operation wraps its DAO calls in
 * an AsyncTask: the queries run in doInBackground and the Callbackable gets the result in
 * onPostExecute on the main thread. A changed track can be saved in place or as a new row with a
 * higher version, with its locations re-pointed to the new row. Follow-up work such as distance
 * optimization, reverse geocoding and track merging chains these helpers and ends in updateTrack.
 */
package de.dordenia.app.dordenia.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import androidx.room.Room;
import androidx.sqlite.db.SimpleSQLiteQuery;

import de.dordenia.app.dordenia.models.Car;
import de.dordenia.app.dordenia.models.CountPerType;
import de.dordenia.app.dordenia.models.Destination;
import de.dordenia.app.dordenia.models.MPLocation;
import de.dordenia.app.dordenia.models.Track;
import de.dordenia.app.dordenia.tracking.TrackerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StorageHelper {

    public static final int DATABASE_VERSION = 22;

    /**
     * Created eagerly when the class loads, and the private constructor allows no second instance,
     * so every caller and every nested task shares this object's db and lastId.
     */
    public static StorageHelper sharedInstance = new StorageHelper();
    private int lastId = 0; // id of the last stored location that already had an id
    /**
     * Set by startTracking to the newest location of the previous most recent track, which is null
     * when that track has no locations.
     */
    public MPLocation lastKnownLocation;

    /**
     * Stays null until initDb runs. Any method below that reaches a DAO before that would
     * dereference null.
     */
    public AppDatabase db;

    private StorageHelper() { }

    public void initDb(Context applicationContext) {
        // Later calls return here, so the first context and the first database instance are kept
        // for the whole process.
        if (db != null) return;
        // With fallbackToDestructiveMigration, Room drops and recreates the tables when the stored
        // schema version differs and no migration path is defined, so existing data is lost in
        // that case.
        db = Room.databaseBuilder(applicationContext,
                AppDatabase.class, "moneypenny")
                .fallbackToDestructiveMigration()
                .build();
    }

    /**
     * Two lookups come first. With no previous track, the new track is inserted at once. Otherwise
     * the previous track's newest location is loaded and remembered, the insert is queued, and
     * that location is handed to the tracker service's current track. The callback receives the
     * inserted track from insertTrack.
     */
    public void startTracking(Callbackable<Track> callback) {
        Track track = new Track();

        StorageHelper.sharedInstance.getMostRecentTrack(new Callbackable<Track>() {
            @Override
            public void callback(Track mostRecentTrack) {
                if (mostRecentTrack == null) {
                    insertTrack(track, callback);
                } else {
                    StorageHelper.sharedInstance.getMostRecentLocationForTrack(mostRecentTrack, new Callbackable<MPLocation>() {
                        @Override
                        public void callback(MPLocation location) {
                            lastKnownLocation = location;
                            insertTrack(track, callback);
                            if (StorageHelper.sharedInstance != null) {
                                // addLocationToTrack sets the location's track id right away, from
                                // whatever TrackerService.sharedInstance.currentTrack holds at
                                // this moment. A null location or track makes it return without
                                // doing anything.
                                StorageHelper.sharedInstance.addLocationToTrack(TrackerService.sharedInstance.currentTrack, location, null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Takes two writes. The insert yields the row id, and then trackId and version are set and
     * written with an update. Example: if the highest trackId is 41, this track gets trackId 42
     * and version 1. The long results are cast to int.
     */
    public void insertTrack(Track track, Callbackable<Track> callbackable) {
        new AsyncTask<Void, Void, Track>() {
            @Override
            protected Track doInBackground(Void... voids) {
                // Read before the insert, so the new row's still-unset trackId plays no part in
                // the maximum.
                long highestTrackId = sharedInstance.db.trackDao().getHighestTrackId();
                int id = (int) sharedInstance.db.trackDao().insertTrack(track);
                track.setId(id);
                track.setTrackId((int)(highestTrackId+1));
                track.setVersion(1);
                sharedInstance.db.trackDao().updateTrack(track);
                return track;
            }

            @Override
            protected void onPostExecute(Track track) {
                if (callbackable != null) callbackable.callback(track);
            }
        }.execute();
    }

    /**
     * The shorthand keeps the version, which means an in-place update with no before-callback.
     */
    public void updateTrack(Track track, Callbackable<Track> afterUpdateCallback) {
        updateTrack(track, afterUpdateCallback, true);
    }

    public void updateTrack(Track track, Callbackable<Track> afterUpdateCallback, Boolean keepVersion) {
        updateTrack(track, null, afterUpdateCallback, keepVersion);
    }

    /*
      Unless keepVersion is set, the track is stored as a new version (a copy with a new id)
      and its locations are moved to that copy.
     */
    public void updateTrack(final Track track, final Callbackable<Track> beforeUpdateCallback, final Callbackable<Track> afterUpdateCallback, final boolean keepVersion) {
        // beforeUpdateCallback runs inside doInBackground, on the background thread, so it must
        // not touch views. In the versioning branch it sees the track after the old row has been
        // saved and before the copy is made.
        new AsyncTask<Void, Void, Track>() {
            @Override
            protected Track doInBackground(Void... voids) {
                if (keepVersion) {
                    if (beforeUpdateCallback != null) beforeUpdateCallback.callback(track);
                    sharedInstance.db.trackDao().updateTrack(track);
                } else {
                    // The old row is written first with editedAt and hasBeenChanged, so it stays
                    // behind as a marked earlier version of the same trackId.
                    track.setEditedAt(new Date());
                    track.setHasBeenChanged(true);
                    db.trackDao().updateTrack(track);
                    if (beforeUpdateCallback != null) beforeUpdateCallback.callback(track);

                    // Saved before the id is cleared, because it is the only way left to find the
                    // locations that belong to the old row.
                    Integer previousId = track.getId();

                    // The object itself becomes the new version. Example: row id 10 at version 2
                    // is inserted again as a row with a fresh id (say 57) at version 3, unchecked
                    // and not marked changed. Its trackId stays the same, so both rows share it.
                    track.setId(null);
                    track.setHasBeenChanged(false);
                    track.setVersion(track.getVersion() + 1);
                    track.setChecked(false);

                    long newId = sharedInstance.db.trackDao().insertTrack(track);
                    track.setId((int) newId);


                    // Every location of the old row, for example id 10, is re-pointed to the new
                    // id and written back in one batch. The old version keeps no locations.
                    List<MPLocation> locations = sharedInstance.db.locationDao().findLocationsForTrack(previousId);
                    for (MPLocation location : locations) {
                        location.setTrackId(track.getId());
                    }

                    sharedInstance.db.locationDao().updateLocations(locations);
                }
                return track;
            }

            @Override
            protected void onPostExecute(Track track) {
                // Receives the same Track object, which carries the new id when a version was
                // created.
                if (afterUpdateCallback != null) afterUpdateCallback.callback(track);
            }
        }.execute();
    }

    /**
     * Does nothing when the track or location is null. The track id is copied onto the location
     * here, on the caller's thread, so a later change to the track's id does not reach it.
     */
    public void addLocationToTrack(Track track, MPLocation location, Callbackable<Track> callback) {
        if (location == null || track == null) return;

        location.setTrackId(track.getId());

        new AsyncTask<Void, Void, Track>() {
            @Override
            protected Track doInBackground(Void... voids) {

                // A location with an id is written by update only when its id is above lastId, and
                // lastId then moves up to it. Example: with lastId 5, id 7 is updated and lastId
                // becomes 7. A later id 6 is skipped silently.
                if (location.getId() != null) {
                    if (location.getId() > lastId) {
                        try {
                            db.locationDao().updateLocation(location);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        lastId = location.getId();
                    }
                } else {
                    // Unlike insertLocation, the generated id is not copied back onto the object.
                    // DAO exceptions are printed and swallowed, and the callback still gets the
                    // track.
                    try {
                        db.locationDao().insertLocation(location);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return track;
            }

            @Override
            protected void onPostExecute(Track track) {
                if (callback != null) callback.callback(track);
            }
        }.execute();
    }


    /**
     * All track ids are assigned on the caller's thread before the task starts. There is no null
     * check on track or the list, and DAO exceptions are not caught here.
     */
    public void addLocationsToTrack(final Track track, final List<MPLocation> locations, Callbackable<Track> callback) {
        for (final MPLocation location : locations) {
            location.setTrackId(track.getId());
        }

        new AsyncTask<Void, Void, Track>() {
            @Override
            protected Track doInBackground(Void... voids) {
                for (MPLocation location : locations) {
                    if (location.getId() != null) {
                        if (location.getId() > lastId) {
                            db.locationDao().updateLocation(location);
                        }
                        // Unlike addLocationToTrack, lastId is set for every location that has an
                        // id, whether or not it was written, so it can move down. Example: with
                        // lastId 7, ids 9 then 4 update 9, leave 4 unwritten, and end with lastId
                        // 4.
                        lastId = location.getId();
                    } else {
                        db.locationDao().insertLocation(location);
                    }
                }


                return track;
            }

            @Override
            protected void onPostExecute(Track track) {
                if (callback != null) callback.callback(track);
            }
        }.execute();
    }

    /**
     * The callback is called without a null check, so callers must pass one. The track id is read
     * in the background when the task runs.
     */
    public void getLocationsForTrack(Track track, Callbackable<List<MPLocation>> callback) {
        new AsyncTask<Void, Void, List<MPLocation>>() {
            @Override
            protected List<MPLocation> doInBackground(Void... voids) {
                return sharedInstance.db.locationDao().findLocationsForTrack(track.getId());
            }

            @Override
            protected void onPostExecute(List<MPLocation> mpLocations) {
                callback.callback(mpLocations);
            }
        }.execute();
    }

    /**
     * The DAO's count is cast to int before delivery. A callback is required.
     */
    public void getLocationsCountForTrack(Track track, Callbackable<Integer> callbackable) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                return (int) sharedInstance.db.locationDao().findLocationsCountForTrack(track.getId());
            }

            @Override
            protected void onPostExecute(Integer locationsCount) {
                callbackable.callback(locationsCount);
            }
        }.execute();
    }


    /**
     * A null filters map returns all tracks. Any non-null map, even an empty one, goes through
     * fillFilters. An empty map therefore yields the widest date range with every type plus the
     * empty type. Start and end destinations are attached before delivery.
     */
    public void fetchTracks(Callbackable<List<Track>> callback, HashMap<String, Object> filters) {
        new AsyncTask<Void, Void, List<Track>>() {
            @Override
            protected List<Track> doInBackground(Void... voids) {
                List<Track> tracks;
                if (filters != null) {
                    HashMap<String, Object> entries = fillFilters(filters);
                    Date from = (Date) entries.get("from");
                    Date to = (Date) entries.get("to");
                    List<String> types = (List<String>) entries.get("types");

                    tracks = sharedInstance.db.trackDao().getFiltered(from, to, types);
                } else {
                    tracks = sharedInstance.db.trackDao().getAll();
                }
                return enrichTracksWithDestinations(tracks);
            }

            @Override
            protected void onPostExecute(List<Track> tracks) {
                if (callback != null) callback.callback(tracks);
            }
        }.execute();
    }

    /**
     * Unlike fetchTracks, an empty map counts as no filter here and takes the unfiltered getLatest
     * path.
     */
    public void fetchLatestTracks(Callbackable<List<Track>> callback, HashMap<String, Object> filters) {
        new AsyncTask<Void, Void, List<Track>>() {
            @Override
            protected List<Track> doInBackground(Void... voids) {
                List<Track> tracks;
                if (filters != null && !filters.isEmpty()) {

                    HashMap<String, Object> entries = fillFilters(filters);
                    Date from = (Date) entries.get("from");
                    Date to = (Date) entries.get("to");
                    List<String> types = (List<String>) entries.get("types");

                    tracks = sharedInstance.db.trackDao().getLatestFiltered(from, to, types);
                } else {
                    tracks = sharedInstance.db.trackDao().getLatest();
                }
                return enrichTracksWithDestinations(tracks);
            }

            @Override
            protected void onPostExecute(List<Track> tracks) {
                if (callback != null) callback.callback(tracks);
            }
        }.execute();
    }

    /**
     * Builds a complete filter from a partial one. A missing from becomes Date(0) and a missing to
     * becomes Date(Long.MAX_VALUE). A type is kept when its ignore flag is absent or is
     * Boolean.FALSE. Example: a map holding only ignore_type_business = true gives the types
     * private and commute, and no empty type.
     */
    private HashMap<String, Object> fillFilters(HashMap<String, Object> filters) {
        HashMap<String, Object> fillings = new HashMap<>();
        Date from = (Date) filters.get("from");
        if (from == null) {
            from = new Date(0);
        }
        fillings.put("from", from);
        Date to = (Date) filters.get("to");
        if (to == null) {
            to = new Date(Long.MAX_VALUE);
        }
        fillings.put("to", to);

        List<String> types = new ArrayList<>();

        // The check is by identity. Autoboxed false is Boolean.FALSE, so it keeps the type, while
        // true or any other non-null value drops it.
        if (filters.get("ignore_type_private") == null || filters.get("ignore_type_private") == Boolean.FALSE) {
            types.add("private");
        }
        if (filters.get("ignore_type_business") == null || filters.get("ignore_type_business") == Boolean.FALSE) {
            types.add("business");
        }
        if (filters.get("ignore_type_commute") == null || filters.get("ignore_type_commute") == Boolean.FALSE) {
            types.add("commute");
        }

        // with no type ignored, tracks with an empty type are included as well
        if (types.size() == 3) {
            // Tracks whose type has been cleared to the empty string, as
            // calculateAndOptimizeDistance does, match a filtered query only through this entry.
            types.add("");
        }

        fillings.put("types", types);
        return fillings;
    }

    /**
     * The synchronous variant, which runs on the caller's thread from doInBackground. Unlike the
     * async overload, it looks up both destinations even when an id is null and overwrites any
     * destination already set.
     */
    private List<Track> enrichTracksWithDestinations(List<Track> tracks) {
        for (Track track : tracks) {
            track.startDestination = db.destinationDao().findDestinationById(track.getStartDestinationId());
            track.endDestination = db.destinationDao().findDestinationById(track.getEndDestinationId());
        }
        return tracks;
    }

    /**
     * The callback gets null once the DAO's deleteEmpty has run.
     */
    public void deleteEmptyTracks(Callbackable<Void> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                db.trackDao().deleteEmpty();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) callback.callback(aVoid);
            }
        }.execute();
    }

    /**
     * The callback is called without a null check and gets the same object that was passed to the
     * delete.
     */
    public void deleteTrack(Track track, Callbackable<Track> callback) {
        new AsyncTask<Void, Void, Track>() {
            @Override
            protected Track doInBackground(Void... voids) {
                db.trackDao().deleteTrack(track);
                return track;
            }

            @Override
            protected void onPostExecute(Track track) {
                callback.callback(track);
            }
        }.execute();
    }

    /**
     * Fire-and-forget, with no completion signal. Work queued after it is not told when the tracks
     * are gone.
     */
    public void deleteAllTracks() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                db.trackDao().deleteAll();
                return null;
            }
        }.execute();
    }

    /**
     * A callback is required. It gets whatever the DAO returns, including null when there is no
     * track, as startTracking expects.
     */
    public void getMostRecentTrack(Callbackable<Track> callback) {
        new AsyncTask<Void, Void, Track>() {
            @Override
            protected Track doInBackground(Void... voids) {
                return sharedInstance.db.trackDao().getMostRecentTrack();
            }

            @Override
            protected void onPostExecute(Track track) {
                callback.callback(track);
            }
        }.execute();
    }

    /**
     * The track id is read when the background task runs, not at call time.
     */
    public void getMostRecentLocationForTrack(Track track, Callbackable<MPLocation> callback) {
        new AsyncTask<Void, Void, MPLocation>() {
            @Override
            protected MPLocation doInBackground(Void... voids) {
                return sharedInstance.db.locationDao().getMostRecentLocationForTrackId(track.getId());
            }

            @Override
            protected void onPostExecute(MPLocation location) {
                if (callback != null) callback.callback(location);
            }
        }.execute();
    }


    /**
     * A callback is required, and it may receive null when no car is stored, which
     * createOrUpdateCar also relies on.
     */
    public void fetchCar(Callbackable<Car> callback) {
        new AsyncTask<Void, Void, Car>() {
            @Override
            protected Car doInBackground(Void... voids) {
                return db.carDao().getCar();

            }

            @Override
            protected void onPostExecute(Car fetchedCar) {
                callback.callback(fetchedCar);
            }
        }.execute();
    }

    public void makeCheckpoint(Callbackable<Void> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // SQLite's wal_checkpoint(FULL) copies the write-ahead log's committed frames into
                // the main database file, waiting for writers and readers as needed. It is sent as
                // a raw query through the track DAO.
                sharedInstance.db.trackDao().checkpoint(new SimpleSQLiteQuery("pragma wal_checkpoint(full)"));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) callback.callback(aVoid);
            }
        }.execute();
    }

    /**
     * Keeps at most one car through this path. If getCar finds one, the given car is written by
     * update, otherwise it is inserted. The callback receives the object that was passed in.
     */
    public void createOrUpdateCar(Car car, Callbackable<Car> callback) {
        new AsyncTask<Void, Void, Car>() {
            @Override
            protected Car doInBackground(Void... voids) {
                if (db.carDao().getCar() != null) {
                    db.carDao().updateCar(car);
                } else {
                    db.carDao().insertCar(car);
                }
                return car;
            }

            @Override
            protected void onPostExecute(Car car) {
                if (callback != null) callback.callback(car);
            }
        }.execute();
    }

    public void insertDestination(Destination destination, Callbackable<Destination> callback) {
        new AsyncTask<Void, Void, Destination>() {
            @Override
            protected Destination doInBackground(Void... voids) {
                // The generated row id is cast to int and set on the same object, which callers
                // such as reverseGeocodeDestinations then read to link the track.
                long insertId = db.destinationDao().insertDestination(destination);
                destination.setId((int) insertId);
                return destination;
            }

            @Override
            protected void onPostExecute(Destination updatedDestination) {
                if (callback != null) callback.callback(updatedDestination);
            }
        }.execute();
    }

    public void findDestinationById(Integer destinationId, Callbackable<Destination> callback) {
        // A null id delivers null synchronously on the caller's thread, without a task, so the
        // callback must not be null here even though the async path checks it.
        if (destinationId == null) {
            callback.callback(null);
            return;
        }
        new AsyncTask<Void, Void, Destination>() {
            @Override
            protected Destination doInBackground(Void... voids) {
                return db.destinationDao().findDestinationById(destinationId);
            }

            @Override
            protected void onPostExecute(Destination destination) {
                if (callback != null) callback.callback(destination);
            }
        }.execute();
    }

    /**
     * Changes the given tracks in place on the background thread. Null ids are skipped, so a
     * destination already attached is kept rather than cleared.
     */
    public void enrichTracksWithDestinations(final List<Track> tracks, Callbackable<List<Track>> callback) {
        new AsyncTask<Void, Void, List<Track>>() {
            @Override
            protected List<Track> doInBackground(Void... voids) {
                for (Track track : tracks) {
                    if (track.getStartDestinationId() != null) {
                        track.startDestination = sharedInstance.db.destinationDao().findDestinationById(track.getStartDestinationId());
                    }
                    if (track.getEndDestinationId() != null) {
                        track.endDestination = sharedInstance.db.destinationDao().findDestinationById(track.getEndDestinationId());
                    }
                }
                return tracks;
            }

            @Override
            protected void onPostExecute(List<Track> tracks) {
                if (callback != null) callback.callback(tracks);
            }
        }.execute();
    }

    public void calculateTotalKmTilDate(Date tilDate, Callbackable<Double> callback) {
        new AsyncTask<Void, Void, Double>() {
            @Override
            protected Double doInBackground(Void... voids) {
                return db.trackDao().totalMetersTilDate(tilDate);
            }

            @Override
            protected void onPostExecute(Double meters) {
                // Converts meters to kilometers. Example: 12,345 m from the DAO is delivered as
                // 12.345.
                if (callback != null) callback.callback(meters / 1000.0);
            }
        }.execute();
    }

    public void calculateTotalMetersPerType(final HashMap<String, Object> filters, Callbackable<List<CountPerType>> callback) {
        new AsyncTask<Void, Void, List<CountPerType>>() {
            @Override
            protected List<CountPerType> doInBackground(Void... voids) {
                // filters goes straight into fillFilters, which reads from it, so it must not be
                // null. Each CountPerType holds a distance sum for one type within the filled
                // range.
                HashMap<String, Object> safeFilter = fillFilters(filters);
                return db.trackDao().totalMetersTilDateFilteredAndGrouped((Date) safeFilter.get("from"), (Date) safeFilter.get("to"), (List<String>) safeFilter.get("types"));
            }

            @Override
            protected void onPostExecute(List<CountPerType> distances) {
                if (callback != null) callback.callback(distances);
            }
        }.execute();
    }

    /**
     * Same contract as findDestinationById: a null id answers synchronously with null, and
     * anything else is looked up in the background.
     */
    public void findLocationById(Integer locationId, Callbackable<MPLocation> callback) {
        if (locationId == null) {
            callback.callback(null);
            return;
        }

        new AsyncTask<Void, Void, MPLocation>() {
            @Override
            protected MPLocation doInBackground(Void... voids) {
                return sharedInstance.db.locationDao().findLocationById(locationId);
            }

            @Override
            protected void onPostExecute(MPLocation location) {
                if (callback != null) callback.callback(location);
            }
        }.execute();
    }

    public void insertLocation(MPLocation location, Callbackable<MPLocation> callback) {
        new AsyncTask<Void, Void, MPLocation>() {
            @Override
            protected MPLocation doInBackground(Void... voids) {

                try {
                    long locationId = sharedInstance.db.locationDao().insertLocation(location);
                    // On success the generated id is set back on the location. If the insert
                    // throws, the id stays as it was and the callback still gets the object.
                    location.setId((int)locationId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return location;
            }

            @Override
            protected void onPostExecute(MPLocation mpLocation) {
                if (callback != null) callback.callback(location);
            }
        }.execute();
    }

    /**
     * Fire-and-forget like deleteAllTracks, with no callback.
     */
    public void deleteAllLocations() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                db.locationDao().deleteAll();
                return null;
            }
        }.execute();
    }

    /**
     * The query runs in the background. Then, on the main thread, each returned track starts its
     * own calculateAndOptimizeDistance chain, so the callback can fire several times per track and
     * in no fixed order across tracks.
     */
    public void optimizeNonOptimizedTracks(final Context context, Callbackable<Track> callback) {
        new AsyncTask<Void, Void, List<Track>>() {
            @Override
            protected List<Track> doInBackground(Void... voids) {
                return sharedInstance.db.trackDao().getNonOptimizedTracks();
            }

            @Override
            protected void onPostExecute(List<Track> tracks) {
                if (tracks != null && tracks.size() > 0) {
                    for (Track track : tracks) {
                        // Only exceptions thrown while starting a chain are caught here, so one
                        // failing track does not stop the rest of the loop.
                        try {
                            calculateAndOptimizeDistance(context, track, callback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Same pattern as optimizeNonOptimizedTracks. Every track reported as missing a destination
     * starts its own geocoding chain, and the callback may run once per resolved destination.
     */
    public void reverseGeocodeDestinationsForMissingDestinations(final Context context, Callbackable<Track> callback) {
        new AsyncTask<Void, Void, List<Track>>() {
            @Override
            protected List<Track> doInBackground(Void... voids) {
                return sharedInstance.db.trackDao().getTracksWithMissingDestinations();
            }

            @Override
            protected void onPostExecute(List<Track> tracks) {
                if (tracks != null && tracks.size() > 0) {
                    for (Track track : tracks) {
                        reverseGeocodeDestinations(context, track, callback);
                    }
                }
            }
        }.execute();
    }

    public void reverseGeocodeDestinations(final Context context, final Track track, final Callbackable<Track> callback) {
        getLocationsForTrack(track, new Callbackable<List<MPLocation>>() {
            @Override
            public void callback(List<MPLocation> locations) {
                // A track without locations gets no destinations and causes no update or callback.
                if (locations == null || locations.size() == 0) return;

                if (track.getStartDestinationId() == null) {
                    // Geocoder.getFromLocation blocks until it has a result, so it runs in
                    // doInBackground, and the destination arrives in onPostExecute.
                    reverseGeocodeDestination(context, locations.get(0), new Callbackable<Destination>() {
                        @Override
                        public void callback(final Destination startDestination) {
                            if (startDestination == null) return;

                            insertDestination(startDestination, new Callbackable<Destination>() {
                                @Override
                                public void callback(Destination storedStartDestination) {
                                    track.setStartDestinationId(storedStartDestination.getId());
                                    updateTrack(track, callback);
                                }
                            });
                        }
                    });
                }

                // An end destination needs at least two locations, so a single-point track gets
                // only a start. Both branches change the same Track object and each updateTrack
                // writes it whole, so the later update carries every id set by then. The callback
                // can run twice.
                if (track.getEndDestinationId() == null && locations.size() > 1) {
                    reverseGeocodeDestination(context, locations.get(locations.size()-1), new Callbackable<Destination>() {
                        @Override
                        public void callback(final Destination endDestination) {
                            if (endDestination == null) return;

                            insertDestination(endDestination, new Callbackable<Destination>() {
                                @Override
                                public void callback(Destination storedEndDestination) {
                                    track.setEndDestinationId(storedEndDestination.getId());
                                    updateTrack(track, callback);
                                }
                            });
                        }
                    });
                }

            }
        });
    }

    /**
     * Geocoding runs in the background and asks for at most one result. The Destination is built
     * on the main thread and is not stored here. Its locationId links it to the location that was
     * looked up.
     */
    private void reverseGeocodeDestination(final Context context, final MPLocation location, final Callbackable<Destination> callback) {
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... voids) {
                Geocoder geocoder = new Geocoder(context);
                try {
                    // An IOException becomes a null list, which onPostExecute turns into a null
                    // destination, so callers must handle null.
                    return geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Address> addressList) {
                // Null without a geocoding backend or after an IOException.
                if (addressList == null || addressList.isEmpty()) {
                    callback.callback(null);
                    return;
                }

                Address address = addressList.get(0);
                Destination destination = new Destination();
                // The first address line becomes the name and the second the address.
                // Address.getAddressLine returns null for an index past the last line, so the
                // address can be null.
                destination.setName(address.getAddressLine(0));
                destination.setAddress(address.getAddressLine(1));
                destination.setLocationId(location.getId());

                callback.callback(destination);
            }
        }.execute();
    }

    /**
     * Recomputes a track's distance from its locations and then saves it in place with
     * updateTrack. The type is cleared to the empty string in every case, including when there are
     * no locations, and the callback runs at least once.
     */
    public void calculateAndOptimizeDistance(final Context context, final Track track, final Callbackable<Track> callback) {
        getLocationsForTrack(track, new Callbackable<List<MPLocation>>() {
            @Override
            public void callback(List<MPLocation> locations) {
                if (locations.size() == 0 || locations == null) {
                    track.setType("");
                    updateTrack(track, callback);
                    return;
                }

                MPLocation lastLocation = locations.get(locations.size()-1);
                // A missing duration is filled as the last location's time minus the track's start
                // time. Example: start 1,000,000 and last 1,600,000 give 600,000.
                if (track.getDuration() == 0 && lastLocation.getTime() > 0) {
                    track.setDuration(lastLocation.getTime() - track.getStartTime().getTime());
                }
                double distance = 0;

                // Reset before counting, so running the method again does not add to an earlier
                // count.
                track.setBigGapCount(0);
                MPLocation anchorLocation = null; // last counted point; kept until a point more than 20 m away follows
                // Distances are measured from the anchor, not from the previous point, so small
                // jitter does not add up. Example: from anchor A, B at 8 m is skipped and C at 25
                // m adds 25 m, and C becomes the anchor.
                for (int i = 0; i < locations.size()-1; i++) {
                    if (anchorLocation == null) {
                        anchorLocation = locations.get(i);
                    }

                    MPLocation nextLocation = locations.get(i+1);

                    if (anchorLocation == null || nextLocation == null) return;

                    Location anchorNativeLocation = MapsApiService.toNativeLocation(anchorLocation);
                    Location nextNativeLocation = MapsApiService.toNativeLocation(nextLocation);
                    float distanceBetweenPoints = anchorNativeLocation.distanceTo(nextNativeLocation);

                    if (distanceBetweenPoints > 20) {

                        if (anchorNativeLocation == null || nextNativeLocation == null) return;

                        // A step over 1000 m counts as a big gap. Its straight line is added to the
                        // local sum, its route distance is fetched, and the excess over the straight
                        // line is added. Example: 1,500 m straight and 2,100 m by route adds 2,100 m,
                        // while 7,000 m by route (over four times 1,500) adds the 1,500 m.
                        if (distanceBetweenPoints > 1000) {
                            track.increaseBigGapCount();
                            distance += distanceBetweenPoints;

                            // Each big gap starts its own route lookup. The excess goes onto the
                            // track through increaseDistanceBy, not into the local sum. When the
                            // result is not 0.0 an extra updateTrack and callback follow, so the
                            // callback can run once per gap plus once at the end.
                            MapsApiService.fetchDistanceBetween(context, anchorNativeLocation, nextNativeLocation, new Callbackable<Double>() {
                                @Override
                                public void callback(Double distanceBetweenLocations) {
                                    // A route distance of 0.0 ends this lookup with no adjustment
                                    // and no update.
                                    if (distanceBetweenLocations == 0.0) return;
                                    if (distanceBetweenLocations > distanceBetweenPoints && distanceBetweenLocations < distanceBetweenPoints * 4) {

                                        final double difference = distanceBetweenLocations - distanceBetweenPoints;
                                        track.increaseDistanceBy(difference);
                                    }

                                    updateTrack(track, callback);
                                }
                            });
                        } else {
                            distance += anchorNativeLocation.distanceTo(nextNativeLocation);
                        }

                        anchorLocation = nextLocation;
                    }
                }

                track.setType("");
                // The distance is replaced only when something was summed. A track whose steps
                // were all 20 m or less keeps its earlier distance.
                if (distance > 0) {
                    track.setDistance(distance); // set the distance
                }

                // This update is always issued, including when the distance was kept.
                updateTrack(track, callback);
            }
        });
    }

    /**
     * For each track, sets the starting odometer reading from the DAO's total meters before that
     * track's start, in kilometers. Example: 250,000 m gives 250.0. All tracks are handled in one
     * background task, each written in place.
     */
    public void calculateStartKmForTracks(final List<Track> tracks, Callbackable<Void> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (Track track : tracks) {
                    track.setStartKm(sharedInstance.db.trackDao().totalMetersTilDate(track.getStartTime()) / 1000.0);
                    sharedInstance.db.trackDao().updateTrack(track);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) callback.callback(aVoid);
            }
        }.execute();
    }

    /**
     * Deletes the locations one row at a time inside a single background task. The callback runs
     * after the last one.
     */
    public void deleteLocations(final List<MPLocation> locations, Callbackable<Void> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (MPLocation loc : locations) {
                    db.locationDao().deleteLocation(loc);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) callback.callback(aVoid);
            }
        }.execute();
    }

    /**
     * The car row is kept but reset, and then all tracks, locations and destinations are deleted.
     * The callback runs after every deletion.
     */
    public void resetApp(Callbackable<Void> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                Car car = db.carDao().getCar();
                if (car != null) {
                    car.reset();
                    db.carDao().updateCar(car);
                }

                db.trackDao().deleteAll();
                db.locationDao().deleteAll();
                db.destinationDao().deleteAll();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) callback.callback(aVoid);
            }
        }.execute();
    }

    /**
     * Merges the selected tracks, in list order, into a new row copied from the first one. The
     * list must hold at least one track. The first element's object is turned into the merged
     * track, so after this it refers to the new row.
     */
    public void connectTracks(final Context context, final List<Track> selectedTracks, final Callbackable<Track> callback) {
        new AsyncTask<Void, Void, Track>() {
            @Override
            protected Track doInBackground(Void... voids) {
                Track newTrackHolder = null;
                for (Track track : selectedTracks) {

                    if (newTrackHolder == null) {
                        // The first track's own row is saved as connected to its own trackId
                        // before the copy is made, so it is marked as absorbed like the other
                        // tracks.
                        track.setGotConnectedTo(track.getTrackId());
                        db.trackDao().updateTrack(track);

                        // #1 clone the first track, which will contain all connected Tracks
                        List<MPLocation> locations = db.locationDao().findLocationsForTrack(track.getId());

                        // Clearing the id makes the insert create a copy that keeps the same
                        // trackId. Its locations are re-pointed to the copy.
                        track.setId(null);
                        long newId = db.trackDao().insertTrack(track);

                        for (MPLocation location : locations) {
                            location.setTrackId((int) newId);
                        }

                        db.locationDao().updateLocations(locations);

                        // These changes, like the added duration and distance, reach the database
                        // only through the final update below.
                        track.setChecked(false);
                        track.setEndDestinationId(selectedTracks.get(selectedTracks.size() - 1).getEndDestinationId());
                        track.setId((int) newId);
                        track.setGotConnectedTo(null);
                        track.setVersion(track.getVersion()+1);
                        newTrackHolder = track;
                    } else {
                        // #2 move all Locations to the merged track
                        List<MPLocation> locations = db.locationDao().findLocationsForTrack(track.getId());
                        for (MPLocation location : locations) {
                            location.setTrackId(newTrackHolder.getId());
                        }
                        db.locationDao().updateLocations(locations);

                        // #3 mark all tracks except the first as connected to it
                        track.setGotConnectedTo(newTrackHolder.getTrackId());
                        // Every later track keeps its own row, now empty of locations and marked
                        // connected to the merged trackId, with a new editedAt.
                        track.setEditedAt(new Date());
                        db.trackDao().updateTrack(track);

                        // #4 add duration and distance to the merged track
                        newTrackHolder.setDuration(newTrackHolder.getDuration() + track.getDuration());
                        // Example: 10 km over 20 minutes merged with 5 km over 15 minutes gives 15
                        // km and 35 minutes, until the recalculation runs.
                        newTrackHolder.setDistance(newTrackHolder.getDistance() + track.getDistance());
                    }
                }

                // The one write that stores the merged row's end destination, version, unchecked
                // flag and summed values.
                db.trackDao().updateTrack(newTrackHolder);

                return newTrackHolder;
            }

            @Override
            protected void onPostExecute(Track track) {
                // The callback first gets the merged track. The distance recalculation then
                // reports it again through updateTrack. Without a callback, no recalculation
                // happens.
                if (callback != null) {
                    callback.callback(track);
                    try {
                        calculateAndOptimizeDistance(context, track, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * Delivers the DAO's latest unchecked tracks as they are, with no destinations attached and no
     * filtering.
     */
    public void fetchLatestUncheckedTracks(final Callbackable<List<Track>> callback) {
        new AsyncTask<Void, Void, List<Track>>() {
            @Override
            protected List<Track> doInBackground(Void... voids) {
               return db.trackDao().getLatestUnchecked();
            }

            @Override
            protected void onPostExecute(List<Track> tracks) {
                if (callback != null) callback.callback(tracks);
            }
        }.execute();
    }

    public void getUncheckedTracksCount(final Callbackable<Integer> callback) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                // The DAO's count is cast to int.
                return (int) db.trackDao().getUncheckedTracksCount();
            }

            @Override
            protected void onPostExecute(Integer count) {
                if (callback != null) callback.callback(count);
            }
        }.execute();
    }
}
