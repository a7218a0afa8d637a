/*
 * Shows the stored unchecked tracks through UncheckedTracksListAdapter and opens
 * TrackDetailsActivity for a tapped track. Activity results are forwarded to the adapter so its
 * type picker can finish a destination pick. A data-set observer closes the screen once a later
 * reload leaves the list empty.
 */
package de.dordenia.app.dordenia;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.dordenia.app.dordenia.models.Track;

public class UncheckedTracksListActivity extends BackupActivity {
    private UncheckedTracksListAdapter uncheckedTracksListAdapter;
    private ListView uncheckedTracksListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unchecked_tracks_list);

        uncheckedTracksListView = findViewById(R.id.unchecked_tracks_list_view);

        uncheckedTracksListAdapter = new UncheckedTracksListAdapter(this);
        uncheckedTracksListView.setAdapter(uncheckedTracksListAdapter);

        uncheckedTracksListAdapter.fetchTracks();

        getSupportActionBar().setTitle(R.string.unchecked_tracks);

        // The first change, which is the initial load's result, never finishes the screen, so a
        // list that is empty on entry stays visible. Any later change that empties the list ends
        // the activity.
        uncheckedTracksListAdapter.registerDataSetObserver(new DataSetObserver() {
            Boolean isFirstDataChange = true;

            @Override
            public void onChanged() {
                if (uncheckedTracksListAdapter.isEmpty() && !isFirstDataChange) {
                    finish();
                } else {
                    isFirstDataChange = false;
                }
            }
        });

        uncheckedTracksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // This adapter has no separator rows, so list positions map straight to tracks.
                Track track = uncheckedTracksListAdapter.getItem(position);
                Intent intent = new Intent(UncheckedTracksListActivity.this, TrackDetailsActivity.class);
                intent.putExtra(TrackDetailsActivity.TRACK_EXTRA, track);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Every result goes to the adapter, which passes it on only if a business pick was started
        // there.
        uncheckedTracksListAdapter.onActivityResult(requestCode, resultCode, data);
    }
}
