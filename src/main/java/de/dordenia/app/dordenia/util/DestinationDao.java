/*
 * Room data access for destinations: insert returning the new row id, delete all rows, and look
 * one up by id.
 */
package de.dordenia.app.dordenia.util;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import org.jetbrains.annotations.NotNull;

import de.dordenia.app.dordenia.models.Destination;

@Dao
interface DestinationDao {

    /**
     * ABORT makes the insert fail on a conflict, such as an id that already exists, instead of
     * replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    long insertDestination(Destination destination);

    @Query("DELETE FROM destination")
    void deleteAll();

    @Query("SELECT * FROM destination WHERE id=:destinationId LIMIT 1")
    Destination findDestinationById(@NotNull Integer destinationId);
}
