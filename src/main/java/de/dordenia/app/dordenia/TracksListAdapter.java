/*
 * Feeds a list view with tracks grouped under day header rows. fetchTracks limits reloads to one
 * per second. The actual load asks StorageHelper for the latest tracks under the current filters,
 * then asks it for their destinations, and only in that second callback builds the mixed list of
 * separators and tracks. getView draws either kind of row, and getCheckedItems maps list selection
 * positions back to tracks, so both rely on separators taking up positions in the same list.
 */
package de.dordenia.app.dordenia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.dordenia.app.dordenia.models.Track;
import de.dordenia.app.dordenia.tracking.TrackerService;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

class TracksListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Mixed list of TracksListSeparator and Track rows. Positions here are the list view's
     * positions, separators included.
     */
    private List<TracksListItem> tracks = new ArrayList<>();
    /**
     * Passed unchanged to fetchLatestTracks on each load. The map is read when the load runs, not
     * when it is scheduled.
     */
    private HashMap<String, Object> filters = new HashMap<>();
    /**
     * Start time of the latest load. It is set when the load begins, not when its results arrive.
     */
    private long lastFetchMillis = 0;
    /**
     * True while a delayed load is pending, which turns further fetchTracks calls into no-ops
     * until that load starts.
     */
    private Boolean fetchDelayed = false;
    /**
     * Privacy setting captured at each load, so a change in settings shows only after the next
     * fetch.
     */
    private boolean censorePrivate;

    public TracksListAdapter(Context context) {
        this.context = context;
    }

    public void fetchTracks() {
        // Calls within one second of the last load's start are merged into one load 1000 ms later.
        // Example: a load at 0 ms and a call at 400 ms schedule a load at 1400 ms; a call at 900
        // ms is dropped because a load is already pending.
        if (fetchDelayed)
            return;

        if (System.currentTimeMillis() - this.lastFetchMillis > 1000) {
            actuallyFetchTracks();
        } else {
            fetchDelayed = true;

            // A Handler built without arguments binds to the calling thread's looper, so the
            // delayed load runs on that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actuallyFetchTracks();
                }
            }, 1000);
        }
    }

    private void actuallyFetchTracks() {
        // Resetting both fields here means the next fetchTracks call is measured against this
        // load's start.
        lastFetchMillis = System.currentTimeMillis();
        fetchDelayed = false;

        SharedPreferences sharedPreferences = context.getSharedPreferences("MoneyPenny", Context.MODE_PRIVATE);
        censorePrivate = sharedPreferences.getBoolean(SettingsActivity.CENSORE_PRIVATE_TRACKS, false);

        final SimpleDateFormat dateKeyFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        StorageHelper.sharedInstance.fetchLatestTracks(new Callbackable<List<Track>>() {
            @Override
            public void callback(final List<Track> itemsWithoutDestination) {
                StorageHelper.sharedInstance.enrichTracksWithDestinations(itemsWithoutDestination, new Callbackable<List<Track>>() {
                    @Override
                    public void callback(final List<Track> tracks) {
                        List<TracksListItem> tracksWithSeparators = new ArrayList<>();
                        String lastLabel = "";

                        // A separator is added whenever the day label differs from the previous
                        // track's, so grouping relies on tracks arriving ordered by day. Example:
                        // two tracks on one day and one on the next give separator, track, track,
                        // separator, track. Tracks from one day that are not adjacent get a
                        // separator each time.
                        for (Track track : tracks) {
                            String dayLabel = dateKeyFormat.format(track.getStartTime());

                            if (! dayLabel.equals(lastLabel)) {
                                tracksWithSeparators.add(new TracksListSeparator(dayLabel));
                                lastLabel = dayLabel;
                            }

                            tracksWithSeparators.add(track);
                        }

                        TracksListAdapter.this.tracks = tracksWithSeparators;
                        TracksListAdapter.this.notifyDataSetChanged();
                        // The same list object goes to TrackerService, so positions there match
                        // adapter positions, separators included.
                        TrackerService.sharedInstance.tracks = tracksWithSeparators;
                    }
                });
            }
        }, filters);
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public TracksListItem getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TracksListItem item = getItem(position);
        View rowView;

        if (!item.isSeparator()) {
            final Track track = (Track) item;
            rowView = inflater.inflate(R.layout.list_item_tracks_list, parent, false);
            TextView startTimeTextView = rowView.findViewById(R.id.tracks_list_item_start_time_text_view);
            TextView distanceTextView = rowView.findViewById(R.id.tracks_list_item_distance_text_view);

            SimpleDateFormat startTimeFormat = new SimpleDateFormat("HH:mm", Locale.GERMANY);
            startTimeTextView.setText(startTimeFormat.format(track.getStartTime()));
            // Distance is in metres; 12345 shows as 12,3 km with the German decimal comma.
            distanceTextView.setText(String.format(Locale.GERMANY, "%.1f km", track.getDistance() / 1000.0));


            View uncheckedIndicator = rowView.findViewById(R.id.tracks_list_item_unchecked_indicator);
            // Unchecked tracks get a red indicator; checked ones have it cleared to transparent.
            if (!track.getChecked()) {
                uncheckedIndicator.setBackgroundColor(context.getResources().getColor(R.color.colorRed));
            } else {
                uncheckedIndicator.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }

            TextView startDestinationTextView = rowView.findViewById(R.id.tracks_list_item_start_destination_text_view);
            TextView endDestinationTextView = rowView.findViewById(R.id.tracks_list_item_end_destination_text_view);
            // Only tracks whose type is exactly private are masked, and only while the setting
            // read at the last load is on. Both ends then show the same placeholder string.
            if (censorePrivate && "private".equals(track.getType())) {
                String privateString = context.getString(R.string.privateString);
                startDestinationTextView.setText(privateString);
                endDestinationTextView.setText(privateString);
            } else {
                // A missing destination leaves the layout's default text in place.
                if (track.startDestination != null) {
                    startDestinationTextView.setText(track.startDestination.getName());
                }

                if (track.endDestination != null) {
                    endDestinationTextView.setText(track.endDestination.getName());
                }
            }
        } else {
            TracksListSeparator separator = (TracksListSeparator) item;
            rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            rowView.setBackgroundColor(context.getResources().getColor(R.color.colorLightGrey));
            // Layout params height is in pixels, so header rows are fixed at 70 px whatever the
            // screen density.
            rowView.getLayoutParams().height = 70;

            TextView textView = rowView.findViewById(android.R.id.text1);
            textView.setTextSize(14);
            textView.setText(separator.title);
            textView.setTypeface(null, Typeface.BOLD);

            // Clearing the listeners and long-click keeps header rows from reacting like track
            // rows.
            rowView.setOnClickListener(null);
            rowView.setOnLongClickListener(null);
            rowView.setLongClickable(false);
        }

        return rowView;
    }

    /**
     * The new map is stored before fetching, so even a throttled, delayed load uses it.
     */
    public void setFiltersAndFetch(HashMap<String, Object> filters) {
        this.filters = filters;
        fetchTracks();
    }

    /**
     * Returns the live map, so changes to it affect the next load without calling
     * setFiltersAndFetch.
     */
    public HashMap<String, Object> getFilters() {
        return this.filters;
    }

    /**
     * Positions come from the list view and include separators, which are skipped even if marked.
     * Each track is inserted at index 0, so the result is in reverse list order: checked tracks at
     * positions 1 and 3 come back as the track at 3, then the one at 1.
     */
    public List<Track> getCheckedItems(SparseBooleanArray checkedItemPositions) {
        List<Track> selectedTracks = new ArrayList<>();

        for (int i = 0; i < tracks.size(); i++) {
            if (checkedItemPositions.get(i)) {
                TracksListItem item = tracks.get(i);

                if (!item.isSeparator()) {
                    selectedTracks.add(0, (Track) item);
                }
            }
        }

        return selectedTracks;
    }
}
