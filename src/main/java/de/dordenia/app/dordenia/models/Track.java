package de.dordenia.app.dordenia.models;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import de.dordenia.app.dordenia.TracksListItem;

import java.io.Serializable;
import java.util.Date;

/**
 * One version of a recorded or typed-in trip. All versions of a trip share the trackId; a new
 * version gets a new row id. type stays null until the track has been optimised.
 */
@Entity
public class Track extends TracksListItem implements Serializable {
    @PrimaryKey(autoGenerate = true)
    private Integer id;
    private Integer trackId;
    private int version;
    private Date startTime = new Date();
    private long duration;
    private double distance;
    private double startKm;
    private String type;
    private String reason;
    private boolean checked;
    private boolean hasBeenChanged;
    private Date editedAt = new Date();
    private Integer gotConnectedTo;
    private Integer startDestinationId;
    private Integer endDestinationId;
    private boolean hasPickedDestination;
    private int bigGapCount;

    @Ignore
    public Destination startDestination;
    @Ignore
    public Destination endDestination;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public Integer getTrackId() { return trackId; }
    public void setTrackId(Integer trackId) { this.trackId = trackId; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }

    public Date getEndTime() { return new Date(startTime.getTime() + duration); }

    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }

    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }

    public void increaseDistanceBy(double meters) { this.distance += meters; }

    public double getStartKm() { return startKm; }
    public void setStartKm(double startKm) { this.startKm = startKm; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }

    public boolean getChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }

    public boolean getHasBeenChanged() { return hasBeenChanged; }
    public void setHasBeenChanged(boolean hasBeenChanged) { this.hasBeenChanged = hasBeenChanged; }

    public Date getEditedAt() { return editedAt; }
    public void setEditedAt(Date editedAt) { this.editedAt = editedAt == null ? new Date() : editedAt; }

    /** 0 when the track was not connected into another. */
    public Integer getGotConnectedTo() { return gotConnectedTo == null ? 0 : gotConnectedTo; }
    public void setGotConnectedTo(Integer gotConnectedTo) { this.gotConnectedTo = gotConnectedTo; }

    public Integer getStartDestinationId() { return startDestinationId; }
    public void setStartDestinationId(Integer startDestinationId) { this.startDestinationId = startDestinationId; }

    public Integer getEndDestinationId() { return endDestinationId; }
    public void setEndDestinationId(Integer endDestinationId) { this.endDestinationId = endDestinationId; }

    public boolean getHasPickedDestination() { return hasPickedDestination; }
    public void setHasPickedDestination(boolean hasPickedDestination) { this.hasPickedDestination = hasPickedDestination; }

    public int getBigGapCount() { return bigGapCount; }
    public void setBigGapCount(int bigGapCount) { this.bigGapCount = bigGapCount; }

    public void increaseBigGapCount() { this.bigGapCount++; }
}
