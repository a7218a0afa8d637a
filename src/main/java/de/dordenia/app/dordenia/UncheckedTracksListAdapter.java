/*
 * Lists unchecked tracks with their destinations and lets each row be confirmed, either by picking
 * a type in its TypePickerView or with a check button once a type is set. fetchTracks loads the
 * tracks, then their destinations, and only then swaps the list and notifies observers. Every
 * successful save calls fetchTracks again, so the list follows stored state. A business pick is
 * tracked through clickedTypePicker and completed through onActivityResult.
 */
package de.dordenia.app.dordenia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.dordenia.app.dordenia.models.Track;
import de.dordenia.app.dordenia.sharedViews.TypePickerView;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UncheckedTracksListAdapter extends BaseAdapter {
    private final Context context;
    private List<Track> tracks = new ArrayList<>();
    /**
     * Picker whose business pick is about to start. Each new business pick overwrites it, and
     * other types leave it unchanged.
     */
    private TypePickerView clickedTypePicker;

    public UncheckedTracksListAdapter(Context context) {
        this.context = context;
    }

    public void fetchTracks() {
        StorageHelper.sharedInstance.fetchLatestUncheckedTracks(new Callbackable<List<Track>>() {
            @Override
            public void callback(final List<Track> tracks) {
                StorageHelper.sharedInstance.enrichTracksWithDestinations(tracks, new Callbackable<List<Track>>() {
                    @Override
                    public void callback(List<Track> tracks) {
                        UncheckedTracksListAdapter.this.tracks = tracks;
                        UncheckedTracksListAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        });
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
    public Track getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Track track = getItem(position);
        // A fresh row and fresh listeners are built on every call, and the callbacks below capture
        // this row's track and picker.
        View rowView = inflater.inflate(R.layout.list_item_unchecked_tracks_list, parent, false);
        TextView distanceDurationTextView = rowView.findViewById(R.id.unchecked_tracks_list_item_distance_duration_text_view);
        TextView dateTextView = rowView.findViewById(R.id.unchecked_tracks_list_item_date_time_text_view);
        final TypePickerView typePicker = rowView.findViewById(R.id.unchecked_tracks_list_item_type_picker);
        ImageButton checkButton = rowView.findViewById(R.id.unchecked_tracks_list_item_check_button);

        // An absent destination leaves its name and address views with their layout defaults.
        if (track.startDestination != null) {
            TextView startDestinationNameTextView = rowView.findViewById(R.id.unchecked_tracks_list_item_start_destination_name_text_view);
            TextView startDestinationAddressTextView = rowView.findViewById(R.id.unchecked_tracks_list_item_start_destination_address_text_view);
            startDestinationNameTextView.setText(track.startDestination.getName());
            startDestinationAddressTextView.setText(track.startDestination.getAddress());
        }

        if (track.endDestination != null) {
            TextView endDestinationNameTextView = rowView.findViewById(R.id.unchecked_tracks_list_item_end_destination_name_text_view);
            TextView endDestinationAddressTextView = rowView.findViewById(R.id.unchecked_tracks_list_item_end_destination_address_text_view);
            endDestinationNameTextView.setText(track.endDestination.getName());
            endDestinationAddressTextView.setText(track.endDestination.getAddress());
        }

        // Distance is in metres and duration in milliseconds, truncated to whole minutes: 8250 m
        // and 754000 ms show as 8,25 km and 12 Minuten.
        distanceDurationTextView.setText(String.format(Locale.GERMANY,
                ">> %.2f km >> %d Minuten >>",
                track.getDistance() / 1000.0,
                (int) (track.getDuration() / 60000.0)
        ));
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.GERMANY);
        dateTextView.setText(dateFormat.format(track.getStartTime()));

        typePicker.setupWithTrack(track);
        // The cast requires the adapter to be built with an Activity context; any other Context
        // throws ClassCastException here.
        typePicker.setParentActivity((Activity) context);
        typePicker.setOnAboutToPickTypeCallback(new Callbackable<String>() {
            @Override
            public void callback(String type) {
                // Only a business pick is remembered, so onActivityResult can route its result to
                // this row's picker.
                if (type.equals("business")) {
                    clickedTypePicker = typePicker;
                }
            }
        });
        typePicker.setOnTypePickedCallback(new Callbackable<String[]>() {
            @Override
            public void callback(String[] result) {
                // A null result ends the pick with no change to the track.
                if (result == null)
                    return;

                // result[0] is the type. A second element, when present, is the reason, and an
                // array of any other length leaves the reason untouched.
                track.setChecked(true);
                track.setType(result[0]);
                if (result.length == 2) {
                    track.setReason(result[1]);
                }

                // After the save the whole list is reloaded instead of the row being updated in
                // place.
                StorageHelper.sharedInstance.updateTrack(track, new Callbackable<Track>() {
                    @Override
                    public void callback(Track result) {
                        fetchTracks();
                    }
                }, true);
            }
        });
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only tracks with a type can be marked as checked
                if (track.getType() != null && !track.getType().isEmpty()) {
                    // With no type set the click does nothing. Otherwise the track is saved as
                    // checked and the list is reloaded.
                    track.setChecked(true);
                    StorageHelper.sharedInstance.updateTrack(track, new Callbackable<Track>() {
                        @Override
                        public void callback(Track result) {
                            fetchTracks();
                        }
                    }, true);
                }
            }
        });

        return rowView;
    }

    /**
     * Hands the result to the picker of the business pick begun in this adapter; without one,
     * clickedTypePicker is null and the result is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.clickedTypePicker != null)
            this.clickedTypePicker.onDestinationPickedResult(requestCode, resultCode, data);
    }
}
