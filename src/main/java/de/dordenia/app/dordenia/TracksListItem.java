/*
 * Base type for rows in the tracks list; rows default to non-separators.
 */
package de.dordenia.app.dordenia;

public abstract class TracksListItem {
    protected Boolean isSeparator() {
        return false;
    }
}
