package de.dordenia.app.dordenia.models;

import android.location.Location;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A GPS fix of a track, or the position of a destination. trackId is the track's row id.
 */
@Entity(tableName = "location")
public class MPLocation implements Serializable {
    @PrimaryKey(autoGenerate = true)
    private Integer id;
    @ColumnInfo(name = "track_id")
    private Integer trackId;
    private double latitude;
    private double longitude;
    @ColumnInfo(name = "timestamp")
    private long time;

    public MPLocation() {
    }

    @Ignore
    public MPLocation(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.time = location.getTime();
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public Integer getTrackId() { return trackId; }
    public void setTrackId(Integer trackId) { this.trackId = trackId; }

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    /** Milliseconds since the epoch. */
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
}
