package de.dordenia.app.dordenia.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;
import java.util.Objects;

/**
 * The one car of the app: name and address of its Bluetooth device, licence plate and the
 * odometer reading before the first track. Every Car has the same key, so an update always
 * overwrites the stored car.
 */
@Entity
public class Car implements Serializable {
    @PrimaryKey
    private int id = 1;
    @NonNull
    private String name = "";
    private String address;
    @NonNull
    private String licensePlate = "";
    private double startKm;

    public Car() {
    }

    @Ignore
    public Car(String name, String address, double startKm) {
        setName(name);
        this.address = address;
        this.startKm = startKm;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    @NonNull
    public String getName() { return name; }
    public void setName(String name) { this.name = name == null ? "" : name; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    @NonNull
    public String getLicensePlate() { return licensePlate; }
    public void setLicensePlate(String licensePlate) { this.licensePlate = licensePlate == null ? "" : licensePlate; }

    public double getStartKm() { return startKm; }
    public void setStartKm(double startKm) { this.startKm = startKm; }

    /** Keeps the Bluetooth device, clears licence plate and start km. */
    public void reset() {
        licensePlate = "";
        startKm = 0;
    }

    /** The same car means the same Bluetooth device: equal name and address. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Car)) return false;
        Car car = (Car) o;
        return name.equals(car.name) && Objects.equals(address, car.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, address);
    }
}
