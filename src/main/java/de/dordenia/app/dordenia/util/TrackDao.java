package de.dordenia.app.dordenia.util;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Update;
import androidx.sqlite.db.SupportSQLiteQuery;

import de.dordenia.app.dordenia.models.CountPerType;
import de.dordenia.app.dordenia.models.Track;

import java.util.Date;
import java.util.List;

/**
 * This data-access contract for Track records is package-private, so only classes in this util
 * package can use it directly.
 *
 * "Latest" means the newest version of each track: neither changed into a newer version nor
 * connected into another track. Lists are newest first.
 */
@Dao
interface TrackDao {

    @Insert
    long insertTrack(Track track);

    @Update
    void updateTrack(Track track);

    @Query("SELECT * FROM track WHERE startTime BETWEEN :from AND :to AND type IN (:type) ORDER BY (SELECT MAX(t.startTime) FROM track t WHERE t.trackId = track.trackId) DESC, trackId DESC, version ASC")
    List<Track> getFiltered(Date from, Date to, List<String> type);

    @Query("SELECT * FROM track WHERE hasBeenChanged = 0 AND IFNULL(gotConnectedTo, 0) = 0 AND startTime BETWEEN :from AND :to AND type IN (:type) ORDER BY startTime DESC")
    List<Track> getLatestFiltered(Date from, Date to, List<String> type);

    @Query("SELECT IFNULL(SUM(distance), 0) FROM track WHERE hasBeenChanged = 0 AND IFNULL(gotConnectedTo, 0) = 0 AND startTime < :to")
    double totalMetersTilDate(Date to);

    @Query("SELECT type, SUM(distance) AS distance FROM track WHERE hasBeenChanged = 0 AND IFNULL(gotConnectedTo, 0) = 0 AND startTime BETWEEN :from AND :to AND type IN (:type) GROUP BY type")
    List<CountPerType> totalMetersTilDateFilteredAndGrouped(Date from, Date to, List<String> type);

    @Delete
    void deleteTrack(Track track);

    @Query("SELECT * FROM track WHERE hasBeenChanged = 0 AND IFNULL(gotConnectedTo, 0) = 0 ORDER BY startTime DESC")
    List<Track> getLatest();

    @Query("SELECT * FROM track WHERE hasBeenChanged = 0 AND IFNULL(gotConnectedTo, 0) = 0 AND (startDestinationId IS NULL OR endDestinationId IS NULL)")
    List<Track> getTracksWithMissingDestinations();

    @Query("SELECT * FROM track WHERE hasBeenChanged = 0 AND IFNULL(gotConnectedTo, 0) = 0 AND checked = 0 ORDER BY startTime DESC")
    List<Track> getLatestUnchecked();

    @Query("SELECT COUNT(*) FROM track WHERE hasBeenChanged = 0 AND IFNULL(gotConnectedTo, 0) = 0 AND checked = 0")
    long getUncheckedTracksCount();

    @Query("SELECT * FROM track ORDER BY startTime DESC, id DESC LIMIT 1")
    Track getMostRecentTrack();

    @Query("SELECT * FROM track WHERE hasBeenChanged = 0 AND IFNULL(gotConnectedTo, 0) = 0 AND type IS NULL")
    List<Track> getNonOptimizedTracks();

    @Query("SELECT IFNULL(MAX(trackId), 0) FROM track")
    long getHighestTrackId();

    @Query("SELECT * FROM track ORDER BY startTime DESC")
    List<Track> getAll();

    @RawQuery
    int checkpoint(SupportSQLiteQuery supportSQLiteQuery);

    /**
     * Removes ended tracks (duration set) without distance and without locations. The track being
     * recorded has no duration yet, and a typed-in track has picked places.
     */
    @Query("DELETE FROM track WHERE duration > 0 AND distance = 0 AND hasPickedDestination = 0 AND id NOT IN (SELECT track_id FROM location WHERE track_id IS NOT NULL)")
    void deleteEmpty();

    @Query("DELETE FROM track")
    void deleteAll();
}
