/*
 * Day header row in the tracks list, marked as a separator and holding its label.
 */
package de.dordenia.app.dordenia;

class TracksListSeparator extends TracksListItem {
    public String title;

    public TracksListSeparator(String title) {
        this.title = title;
    }

    @Override
    protected Boolean isSeparator() {
        return true;
    }
}
