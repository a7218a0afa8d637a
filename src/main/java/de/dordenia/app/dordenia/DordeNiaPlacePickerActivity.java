package de.dordenia.app.dordenia;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks a start or end place for DestinationPickerView. Reads the extras "location" (LatLng),
 * "destinationName", "destinationAddress" and "isLocationSet"; the preset can be kept, or a place
 * searched by name or address with android.location.Geocoder. Finishes with RESULT_OK and the
 * picked Place under "place_Id"; a search that finds nothing says so and returns nothing.
 */
public class DordeNiaPlacePickerActivity extends BackStackActivity {

    public static final String EXTRA_PLACE = "place_Id";
    private static final int MAX_RESULTS = 5;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EditText searchEditText;
    private Button searchButton;
    private TextView messageTextView;
    private ArrayAdapter<Place> resultsAdapter;
    private Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dordenia_place_picker);
        setTitle(R.string.place_picker_title);

        geocoder = new Geocoder(this, Locale.getDefault());
        setupPreset(getIntent());

        searchEditText = findViewById(R.id.place_picker_search_edit_text);
        searchButton = findViewById(R.id.place_picker_search_button);
        messageTextView = findViewById(R.id.place_picker_message_text_view);
        ListView resultsListView = findViewById(R.id.place_picker_results_list_view);

        resultsAdapter = new ArrayAdapter<Place>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Place place = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(place.getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(place.getAddress());
                return row;
            }
        };
        resultsListView.setAdapter(resultsAdapter);
        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                finishWithPlace(resultsAdapter.getItem(position));
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchEditText.getText().toString());
            }
        });
    }

    /** Shows the preset place with its keep button when the caller sent one. */
    private void setupPreset(Intent intent) {
        final LatLng presetLatLng = intent.getParcelableExtra("location");
        if (!intent.getBooleanExtra("isLocationSet", false) || presetLatLng == null) return;

        final String name = nonNull(intent.getStringExtra("destinationName"));
        final String address = nonNull(intent.getStringExtra("destinationAddress"));

        findViewById(R.id.place_picker_preset_layout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.place_picker_preset_name_text_view)).setText(name);
        ((TextView) findViewById(R.id.place_picker_preset_address_text_view)).setText(address);
        findViewById(R.id.place_picker_keep_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithPlace(Place.builder().setName(name).setAddress(address).setLatLng(presetLatLng).build());
            }
        });
    }

    /**
     * Forward geocoding off the main thread. From API 33 on the listener form is used (it is
     * asynchronous itself, and it is the form Robolectric's ShadowGeocoder answers); before that
     * the blocking form runs on a worker thread. The hits are shown on the main thread.
     */
    private void search(String input) {
        final String query = input.trim();
        resultsAdapter.clear();
        if (query.isEmpty()) {
            showMessage(getString(R.string.place_picker_empty_query));
            return;
        }

        showMessage(getString(R.string.place_picker_searching));
        searchButton.setEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    postResults(addresses, false);
                }

                @Override
                public void onError(String errorMessage) {
                    postResults(null, true);
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        @SuppressWarnings("deprecation")
                        List<Address> addresses = geocoder.getFromLocationName(query, MAX_RESULTS);
                        postResults(addresses, false);
                    } catch (IOException | IllegalArgumentException e) {
                        postResults(null, true);
                    }
                }
            }, "PlacePickerSearch").start();
        }
    }

    private void postResults(final List<Address> addresses, final boolean failed) {
        // Copied here: the geocoder's list is not ours and may be a view on another list.
        final List<Place> places = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                if (address != null && address.hasLatitude() && address.hasLongitude()) {
                    places.add(toPlace(address));
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                searchButton.setEnabled(true);
                resultsAdapter.clear();
                resultsAdapter.addAll(places);
                if (failed) {
                    showMessage(getString(R.string.place_picker_search_failed));
                } else if (places.isEmpty()) {
                    showMessage(getString(R.string.place_picker_nothing_found));
                } else {
                    showMessage(null);
                }
            }
        });
    }

    /** Name: the feature name, else the first address line; address: the address lines joined. */
    static Place toPlace(Address address) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line != null && !line.trim().isEmpty()) lines.add(line.trim());
        }
        String addressText = join(", ", lines.toArray(new String[0]));

        String name = address.getFeatureName();
        if (name == null || name.trim().isEmpty()) {
            name = lines.isEmpty() ? "" : lines.get(0);
        }

        return Place.builder()
                .setName(name.trim())
                .setAddress(addressText)
                .setLatLng(new LatLng(address.getLatitude(), address.getLongitude()))
                .build();
    }

    /**
     * The one Geocoder this screen searches with. Robolectric's ShadowGeocoder keeps its answers
     * per instance, so a test sets them on the shadow of this one.
     */
    public Geocoder getGeocoder() {
        return geocoder;
    }

    private void finishWithPlace(Place place) {
        Intent result = new Intent();
        result.putExtra(EXTRA_PLACE, place);
        setResult(RESULT_OK, result);
        finish();
    }

    private void showMessage(String message) {
        messageTextView.setText(message);
        messageTextView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    private static String join(String separator, String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.trim().isEmpty()) continue;
            if (joined.length() > 0) joined.append(separator);
            joined.append(part.trim());
        }
        return joined.toString();
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }
}
