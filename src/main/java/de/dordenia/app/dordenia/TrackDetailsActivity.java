/*
 * Shows one recorded track that arrives as a serializable intent extra. It displays the track's
 * start and end destinations, its type, distance and duration, odometer readings, start date and
 * time, and checked state, plus a map with destination markers, the route line and a camera fitted
 * to both ends. onCreate wires the views and pickers in setupListeners, loads the car, and only
 * then calls setupViews, which starts several asynchronous StorageHelper lookups. The map also
 * becomes ready asynchronously. Marker and line drawing are reached both from setupViews and from
 * onMapReady and skip work while map is null, so whichever finishes last draws them. Picker
 * changes and the check toggle are saved through StorageHelper.updateTrack, and the edit screen's
 * result replaces the track.
 */
package de.dordenia.app.dordenia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.dordenia.app.dordenia.models.Car;
import de.dordenia.app.dordenia.models.Destination;
import de.dordenia.app.dordenia.models.MPLocation;
import de.dordenia.app.dordenia.models.Track;
import de.dordenia.app.dordenia.sharedViews.DestinationPickerView;
import de.dordenia.app.dordenia.sharedViews.TypePickerView;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class TrackDetailsActivity extends BackStackActivity implements OnMapReadyCallback {
    /**
     * Request code for the edit screen; it must stay distinct from 0 and 1, which onActivityResult
     * hands to the pickers.
     */
    public static final int TRACK_EDIT_REQUEST = 3;
    public static final String TRACK_EXTRA = "TRACK_EXTRA";
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * Set just before a type is chosen and cleared once a result with request code 0 or 1 is
     * consumed. It decides which picker receives that shared result.
     */
    private boolean wasJustPickingBusinessType;

    private DestinationPickerView destinationPicker;
    private TypePickerView typePicker;
    private TextView distanceDurationTextView;
    private TextView startKmTextView;
    private TextView endKmTextView;
    private TextView dateTextView;
    private TextView timeTextView;
    private TextView checkedIndicator;
    private ImageButton editButton;
    private ImageButton checkButton;
    private MapView mMapView;
    private Track track;
    private Car car;
    /**
     * Cached once the id lookups in setupViews return; setupMarkers and setMapBounds read them, so
     * they stay null until then.
     */
    private Destination startDestination;
    private Destination endDestination;
    private GoogleMap map;
    /**
     * Kept so each redraw can remove the previous marker or line instead of stacking a duplicate
     * on the map.
     */
    private Marker startMarker;
    private Marker endMarker;
    private Polyline polyline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_details);

        // The track passed in by the caller; later replaced by the tracks returned from updates
        // and from the edit screen.
        track = (Track) getIntent().getSerializableExtra(TRACK_EXTRA);

        // Must run before fetchCar, because the fetchCar callback calls setupViews, which writes
        // into the views looked up here.
        setupListeners();

        StorageHelper.sharedInstance.fetchCar(new Callbackable<Car>() {
            @Override
            public void callback(Car _car) {
                car = _car;
                setupViews();
            }
        });

        // MapView state is saved as its own nested bundle in onSaveInstanceState and handed back
        // here on recreation; on a first start it is null.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }

        mMapView = findViewById(R.id.track_details_map);
        mMapView.onCreate(mapViewBundle);
        mMapView.getMapAsync(this);
    }

    private void setupListeners() {
        distanceDurationTextView = findViewById(R.id.track_details_distance_duration_text_view);
        startKmTextView = findViewById(R.id.track_details_start_km_text_view);
        endKmTextView = findViewById(R.id.track_details_end_km_text_view);

        destinationPicker = findViewById(R.id.track_details_destination_picker);
        typePicker = findViewById(R.id.track_details_type_picker);
        editButton = findViewById(R.id.track_details_edit_button);

        destinationPicker.setParentActivity(TrackDetailsActivity.this);

        dateTextView = findViewById(R.id.track_details_date_text_view);
        timeTextView = findViewById(R.id.track_details_time_text_view);
        checkedIndicator = findViewById(R.id.track_details_checked_text_view);
        checkButton = findViewById(R.id.track_details_check_button);

        destinationPicker.setOnStartDestinationChangedCallback(new Callbackable<Destination>() {
            @Override
            public void callback(final Destination startDestination) {
                // A missing id counts as either null or 0. This flag is computed before the update
                // and passed as the last argument of updateTrack.
                boolean hadNoDestinationBefore = track.getStartDestinationId() == null || track.getStartDestinationId() == 0;
                StorageHelper.sharedInstance.updateTrack(track, new Callbackable<Track>() {
                    @Override
                    public void callback(Track track) {
                        // The first callback sets the new start id and the picked-destination flag
                        // on the track it is handed. The second receives the resulting track,
                        // stores it and redraws all views.
                        track.setStartDestinationId(startDestination.getId());
                        track.setHasPickedDestination(true); // as soon as at least one destination was chosen
                    }
                }, new Callbackable<Track>() {
                    @Override
                    public void callback(Track track) {
                        TrackDetailsActivity.this.track = track;

                        setupViews();
                    }
                }, hadNoDestinationBefore);
            }
        });

        destinationPicker.setOnEndDestinationChangedCallback(new Callbackable<Destination>() {
            @Override
            public void callback(final Destination endDestination) {
                // Mirrors the start handler: null or 0 counts as no end destination before this
                // change.
                boolean hadNoDestinationBefore = track.getEndDestinationId() == null || track.getEndDestinationId() == 0;
                StorageHelper.sharedInstance.updateTrack(track, new Callbackable<Track>() {
                    @Override
                    public void callback(Track track) {
                        track.setEndDestinationId(endDestination.getId());
                        track.setHasPickedDestination(true); // as soon as at least one destination was chosen
                    }
                }, new Callbackable<Track>() {
                    @Override
                    public void callback(Track track) {
                        TrackDetailsActivity.this.track = track;

                        setupViews();
                    }
                }, hadNoDestinationBefore);
            }
        });

        typePicker.setupWithTrack(track);
        typePicker.setParentActivity(TrackDetailsActivity.this);
        typePicker.setOnAboutToPickTypeCallback(new Callbackable<String>() {
            @Override
            public void callback(String type) {
                // Only the exact string "business" sets the flag; any other type clears it, so a
                // stale flag is not left over from an earlier pick.
                wasJustPickingBusinessType = type.equals("business");
            }
        });
        typePicker.setOnTypePickedCallback(new Callbackable<String[]>() {
            @Override
            public void callback(final String[] typeAndReason) {
                // A null or empty type string counts as no type before this change.
                boolean hadNoTypeBefore = track.getType() == null || track.getType().isEmpty();
                StorageHelper.sharedInstance.updateTrack(track, new Callbackable<Track>() {
                    @Override
                    public void callback(Track track) {
                        track.setType(typeAndReason[0]);
                        // The reason is applied only when the array has exactly two entries; a
                        // one-entry array changes the type and leaves the stored reason as it was.
                        if (typeAndReason.length == 2) {
                            track.setReason(typeAndReason[1]);
                        }
                    }
                }, new Callbackable<Track>() {
                    @Override
                    public void callback(Track _track) {
                        // ignore the track response
                    }
                }, hadNoTypeBefore);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TrackDetailsActivity.this, TrackEditActivity.class);
                intent.putExtra(TrackEditActivity.EDIT_TRACK_EXTRA, track);
                startActivityForResult(intent, TRACK_EDIT_REQUEST);
            }
        });

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is flipped before saving, so the track handed to updateTrack already
                // holds the new checked state.
                track.setChecked(!track.getChecked());
                StorageHelper.sharedInstance.updateTrack(track, new Callbackable<Track>() {
                    @Override
                    public void callback(final Track track) {
                        // Posting to the UI thread keeps the view update valid whichever thread
                        // the storage callback is invoked on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupCheckedViews(track);
                            }
                        });
                    }
                }, true);
            }
        });
    }

    /**
     * Fills every view from the current track and may be called repeatedly: from the car load,
     * after each destination change and after an edit. Destination lookups, the km total and the
     * locations all return through callbacks, so the parts of the screen may fill in any order.
     */
    private void setupViews() {
        if (track.getStartDestinationId() != null) {
            StorageHelper.sharedInstance.findDestinationById(track.getStartDestinationId(), new Callbackable<Destination>() {
                @Override
                public void callback(Destination startDestination) {
                    // An id that no longer resolves leaves the picker, the cached destination and
                    // the markers untouched.
                    if (startDestination == null)
                        return;

                    destinationPicker.setStartDestination(startDestination);
                    TrackDetailsActivity.this.startDestination = startDestination;

                    // Markers are only drawn once the map exists; if it is not ready yet,
                    // onMapReady draws them from the cached destination.
                    if (map != null)
                        setupMarkers();
                }
            });
        }

        if (track.getEndDestinationId() != null) {
            StorageHelper.sharedInstance.findDestinationById(track.getEndDestinationId(), new Callbackable<Destination>() {
                @Override
                public void callback(Destination endDestination) {
                    if (endDestination == null)
                        return;

                    destinationPicker.setEndDestination(endDestination);
                    TrackDetailsActivity.this.endDestination = endDestination;
                    // The action bar title shows the end destination's name, so it changes only
                    // when an end destination is found.
                    getSupportActionBar().setTitle(endDestination.getName());

                    if (map != null)
                        setupMarkers();
                }
            });
        }

        // Distance is divided by 1000 for km and duration by 60000 for minutes, with the minutes
        // truncated. For example 12345 and 1530000 become ">> 12,35 km >> 25 Minuten >>", using
        // the German comma.
        String distanceDurationString = String.format(Locale.GERMANY, ">> %.2f km >> %d Minuten >>", track.getDistance() / 1000.0, (int) (track.getDuration() / 60000.0));
        distanceDurationTextView.setText(distanceDurationString);

        // Odometer at the start is the car's initial km plus the total km recorded before this
        // track's start time. For example 50000 plus 1234.5 shows 51234,50 km, and adding a
        // distance of 12345 shows 51246,85 km at the end.
        StorageHelper.sharedInstance.calculateTotalKmTilDate(track.getStartTime(), new Callbackable<Double>() {
            @Override
            public void callback(Double kmUntilNow) {
                double startKm = 0;
                // car can still be null when setupViews runs for reasons other than the car load;
                // in that case only the recorded total is shown.
                if (car != null)
                    startKm = car.getStartKm() + kmUntilNow;
                else
                    startKm = kmUntilNow;
                startKmTextView.setText(String.format(Locale.GERMANY, "%.2f km", startKm));
                endKmTextView.setText(String.format(Locale.GERMANY, "%.2f km", startKm + track.getDistance() / 1000.0));
            }
        });

        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.GERMANY);

        dateTextView.setText(dateFormatter.format(track.getStartTime()));
        timeTextView.setText(timeFormatter.format(track.getStartTime()));

        setupCheckedViews(track);

        setupPolyline();
    }

    /**
     * Takes the track as a parameter so the check button can render the track returned from
     * updateTrack rather than the field.
     */
    private void setupCheckedViews(Track track) {
        if (track.getChecked()) {
            checkButton.setImageDrawable(getResources().getDrawable(R.drawable.mark_as_checked_button));
            checkedIndicator.setVisibility(View.VISIBLE);
        } else {
            checkButton.setImageDrawable(getResources().getDrawable(R.drawable.mark_as_checked_button_unchecked));
            checkedIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // Remember the reference of the map element, as soon as it is ready
        this.map = map;

        // Covers destinations that were resolved before the map existed; the calls from setupViews
        // skipped drawing then.
        setupMarkers();

        setupPolyline();
    }

    private void setupMarkers() {
        // Each marker is redrawn on its own: the old marker is removed only when the location
        // lookup returns, and a null location leaves no marker.
        if (startDestination != null && map != null)
            StorageHelper.sharedInstance.findLocationById(startDestination.getLocationId(), new Callbackable<MPLocation>() {
                @Override
                public void callback(MPLocation startLocation) {
                    //remove existing markers
                    if (startMarker != null)
                        startMarker.remove();

                    if (startLocation != null) {
                        LatLng latLng = new LatLng(startLocation.getLatitude(), startLocation.getLongitude());
                        startMarker = TrackDetailsActivity.this.map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .title(startDestination.getName()));
                    }
                }
            });
        if (endDestination != null && map != null)
            StorageHelper.sharedInstance.findLocationById(endDestination.getLocationId(), new Callbackable<MPLocation>() {
                @Override
                public void callback(MPLocation endLocation) {
                    //remove existing markers
                    if (endMarker != null)
                        endMarker.remove();

                    if (endLocation != null) {
                        LatLng latLng = new LatLng(endLocation.getLatitude(), endLocation.getLongitude());
                        endMarker = TrackDetailsActivity.this.map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .title(endDestination.getName()));
                    }
                }
            });
    }

    private void setupPolyline() {
        // The preference flag, false by default, decides whether the full route or only a straight
        // segment is drawn.
        SharedPreferences settings = getSharedPreferences("MoneyPenny", Context.MODE_PRIVATE);
        final boolean censorePolyline = settings.getBoolean(SettingsActivity.CENSORE_POLYLINE, false);

        StorageHelper.sharedInstance.getLocationsForTrack(track, new Callbackable<List<MPLocation>>() {
            @Override
            public void callback(List<MPLocation> locations) {
                setMapBounds(locations);

                PolylineOptions polylineOptions = new PolylineOptions().width(2).color(Color.BLUE);

                // set when the track has no locations
                boolean noLocations = false;

                // Any exception from reading the first element, for example on an empty list,
                // marks the track as having no locations.
                try {
                    locations.get(0);
                } catch (Exception e) {
                    noLocations = true;
                }
                // With the flag set, only the first and last recorded points are added, hiding the
                // path between them. A single location yields two identical points. An empty list
                // falls to the loop below, which adds nothing.
                if (censorePolyline && !noLocations) {
                    MPLocation mpLocation = locations.get(0);
                    polylineOptions.add(new LatLng(mpLocation.getLatitude(), mpLocation.getLongitude()));
                    mpLocation = locations.get(locations.size() - 1);
                    polylineOptions.add(new LatLng(mpLocation.getLatitude(), mpLocation.getLongitude()));
                } else {
                    for (MPLocation mpLocation : locations) {
                        polylineOptions.add(new LatLng(mpLocation.getLatitude(), mpLocation.getLongitude()));
                    }
                }

                // The line is drawn once the map exists; onMapReady calls this again.
                if (map == null) return;

                // Removing the previous line keeps repeated calls from setupViews and onMapReady
                // from drawing the route twice.
                if (polyline != null)
                    polyline.remove();

                polyline = map.addPolyline(polylineOptions);
            }
        });
    }

    /**
     * Fits the camera to the start and end points. Each end comes from its destination's location
     * when one resolves; otherwise it falls back to the first or last recorded location. The two
     * lookups are nested, so the end is resolved only after the start.
     */
    private void setMapBounds(final List<MPLocation> locations) {
        Integer startDestLocId = (startDestination != null)?startDestination.getLocationId():null;
        // When no start destination is cached, the lookup gets a null id, and only a null result
        // triggers the fallback.
        StorageHelper.sharedInstance.findLocationById(startDestLocId, new Callbackable<MPLocation>() {
            @Override
            public void callback(MPLocation startDestinationLocation) {
                if (startDestinationLocation == null) {
                    // Falling back needs at least two recorded locations; with fewer, the camera
                    // is not moved and the picker gets no location.
                    if (locations.size() < 2)
                        return;

                    startDestinationLocation = locations.get(0);
                    // The fallback location is passed to the picker even when the map is not
                    // ready, because the map check comes later.
                    destinationPicker.setStartLocation(startDestinationLocation);
                }
                final MPLocation finalStartDestinationLocation = startDestinationLocation;
                Integer endDestLocId = (endDestination != null)?endDestination.getLocationId():null;
                StorageHelper.sharedInstance.findLocationById(endDestLocId, new Callbackable<MPLocation>() {
                    @Override
                    public void callback(MPLocation endDestinationLocation) {
                        if (endDestinationLocation == null) {
                            if (locations.size() < 2)
                                return;
                            endDestinationLocation = locations.get(locations.size() - 1);
                            destinationPicker.setEndLocation(endDestinationLocation);
                        }

                        // The start and end fallbacks are already applied to the picker before
                        // this check, so a missing map only skips the camera move.
                        if (map == null) return;

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        LatLng latLngStart = new LatLng(finalStartDestinationLocation.getLatitude(), finalStartDestinationLocation.getLongitude());
                        LatLng latLngEnd = new LatLng(endDestinationLocation.getLatitude(), endDestinationLocation.getLongitude());
                        builder.include(latLngStart);
                        builder.include(latLngEnd);
                        // newLatLngBounds takes the padding in pixels, keeping both markers 100
                        // pixels away from the map edges.
                        int padding = 100;
                        LatLngBounds bounds = builder.build();
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        map.moveCamera(cu);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Results with request codes 0 and 1 can belong to either picker; the flag set by the type
        // picker routes them, and it is cleared afterwards.
        if (requestCode == 0 || requestCode == 1) {
            if (wasJustPickingBusinessType) {
                typePicker.onDestinationPickedResult(requestCode, resultCode, data);
                wasJustPickingBusinessType = false;
            } else {
                destinationPicker.onActivityResult(requestCode, resultCode, data);
            }
        }
        // Only a successful edit replaces the track; a cancelled edit leaves the current one and
        // its views unchanged.
        if (requestCode == TRACK_EDIT_REQUEST && resultCode == Activity.RESULT_OK) {
            // the data of the track was updated
            track = (Track) data.getSerializableExtra(TrackEditActivity.EDIT_TRACK_EXTRA);
            setupViews();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reuses a bundle already stored under the key, or creates and registers one, so the
        // MapView writes its state into outState.
        Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
        }

        mMapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A MapView must receive the host's lifecycle events, so each callback below forwards to
        // it.
        mMapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    protected void onPause() {
        // On the way down, the MapView is paused and destroyed before the activity's own handling.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
