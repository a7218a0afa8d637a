package de.dordenia.app.dordenia.models;

/**
 * Sum of the distances (m) of the tracks of one type.
 */
public class CountPerType {
    public String type;
    public double distance;
}
