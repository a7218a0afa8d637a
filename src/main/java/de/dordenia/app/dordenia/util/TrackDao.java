package de.dordenia.app.dordenia.util;

import androidx.sqlite.db.SupportSQLiteQuery;

import de.dordenia.app.dordenia.models.CountPerType;
import de.dordenia.app.dordenia.models.Track;

import java.util.Date;
import java.util.List;

/**
 * This data-access contract for Track records is package-private, so only classes in this util
 * package can use it directly.
 */
interface TrackDao {

    long insertTrack(Track track);

    void updateTrack(Track track);

    List<Track> getFiltered(Date from, Date to, List<String> type);

    List<Track> getLatestFiltered(Date from, Date to, List<String> type);

    double totalMetersTilDate(Date to);

    List<CountPerType> totalMetersTilDateFilteredAndGrouped(Date from, Date to, List<String> type);

    void deleteTrack(Track track);

    List<Track> getLatest();

    List<Track> getTracksWithMissingDestinations();

    List<Track> getLatestUnchecked();

    long getUncheckedTracksCount();

    Track getMostRecentTrack();

    List<Track> getNonOptimizedTracks();

    long getHighestTrackId();

    List<Track> getAll();

    int checkpoint(SupportSQLiteQuery supportSQLiteQuery);

    void deleteEmpty();

    void deleteAll();
}
