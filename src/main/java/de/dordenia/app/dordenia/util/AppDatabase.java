package de.dordenia.app.dordenia.util;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import de.dordenia.app.dordenia.models.Car;
import de.dordenia.app.dordenia.models.Destination;
import de.dordenia.app.dordenia.models.MPLocation;
import de.dordenia.app.dordenia.models.Track;

/**
 * The Room database "moneypenny" that StorageHelper opens.
 */
@Database(entities = {Track.class, MPLocation.class, Destination.class, Car.class}, version = StorageHelper.DATABASE_VERSION, exportSchema = false)
@TypeConverters({Converters.class})
public abstract class AppDatabase extends RoomDatabase {
    private DestinationDao destinationDao;

    abstract TrackDao trackDao();

    abstract LocationDao locationDao();

    abstract CarDao carDao();

    /**
     * Hands on the DestinationDao_Impl that is kept in the sources, so Room does not generate it.
     */
    synchronized DestinationDao destinationDao() {
        if (destinationDao == null) {
            destinationDao = new DestinationDao_Impl(this);
        }
        return destinationDao;
    }
}
