/*
 * Room type converters that store a Date as epoch milliseconds and read it back.
 */
package de.dordenia.app.dordenia.util;

import androidx.room.TypeConverter;

import java.util.Date;

public class Converters {
    @TypeConverter
    public static Date fromTimestamp(Long value) {
        // A null value maps to null in both directions rather than to the epoch.
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
