/*
 * Room data access for the car table, which is read as holding one row.
 */
package de.dordenia.app.dordenia.util;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import de.dordenia.app.dordenia.models.Car;

@Dao
interface CarDao {

    @Insert
    void insertCar(Car car);

    /**
     * Returns the first row without ordering, or null when the table is empty.
     */
    @Query("Select * from car limit 1")
    Car getCar();

    @Query("DELETE FROM car")
    void deleteAll();

    @Update
    void updateCar(Car car);


}
