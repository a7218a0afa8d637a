/*
 * Room data access for recorded locations: insert, lookup by id, per-track listing, counting and
 * most-recent lookup, plus bulk and single updates and deletes.
 */
package de.dordenia.app.dordenia.util;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import org.jetbrains.annotations.NotNull;

import de.dordenia.app.dordenia.models.MPLocation;

import java.util.List;

@Dao
interface LocationDao {

    @Insert
    long insertLocation(MPLocation location);

    @Query("SELECT * FROM location WHERE id=:locationId LIMIT 1")
    MPLocation findLocationById(@NotNull Integer locationId);

    /**
     * Returns the track's points in ascending timestamp order.
     */
    @Query("SELECT * FROM location WHERE track_id=:trackId ORDER BY timestamp ASC")
    List<MPLocation> findLocationsForTrack(@NotNull Integer trackId);

    @Query("DELETE FROM location")
    void deleteAll();

    /**
     * Counts a track's points without loading them.
     */
    @Query("SELECT Count(*) FROM location WHERE track_id = :trackId")
    long findLocationsCountForTrack(@NotNull Integer trackId);

    /**
     * "Most recent" here means the highest id for the track, not the latest timestamp; it returns
     * null when the track has no rows.
     */
    @Query ("SELECT * FROM location WHERE track_id = :trackId ORDER BY id DESC LIMIT 1")
    MPLocation getMostRecentLocationForTrackId(@NotNull final Integer trackId);

    @Update
    void updateLocations(List<MPLocation> locations);

    @Update
    void updateLocation(MPLocation mpLocation);

    @Delete
    void deleteLocation(MPLocation location);
}
