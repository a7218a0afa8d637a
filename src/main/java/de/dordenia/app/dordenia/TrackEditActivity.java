/*
 * Screen for creating a new track or editing one passed in through EDIT_TRACK_EXTRA, with start
 * and end destinations, a distance in km, a start date and time and a duration in hours and
 * minutes. On save it converts the fields back to meters, a minute-precise start time and
 * milliseconds, then inserts or updates the track through StorageHelper, rewrites a two-location
 * track's locations from its destinations, and returns the stored track as the activity result.
 * Choosing both destinations starts an asynchronous distance lookup that fills the distance field
 * unless the user typed one. The keepVersion flag records whether every edit left the stored
 * values unchanged and is handed to the update.
 */
package de.dordenia.app.dordenia;

import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TimePicker;

import de.dordenia.app.dordenia.models.Destination;
import de.dordenia.app.dordenia.models.MPLocation;
import de.dordenia.app.dordenia.models.Track;
import de.dordenia.app.dordenia.sharedViews.DestinationPickerView;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.MapsApiService;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TrackEditActivity extends BackStackActivity {
    public static final String EDIT_TRACK_EXTRA = "EDIT_TRACK_EXTRA";

    /**
     * Track being edited; after insert or update it is replaced by the instance StorageHelper
     * hands back, and that instance is what the result intent carries.
     */
    public Track track;

    private DestinationPickerView destinationPicker;
    private EditText distanceEditText;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private EditText hoursEditText;
    private EditText minutesEditText;
    private Button saveButton;
    private Button cancelButton;
    private ImageButton calcButton;
    /**
     * Set once the user types into the distance field; while true, automatic distance lookups are
     * skipped until the calculate button clears it.
     */
    private boolean manuallyEditedDistance;
    /**
     * Set just before the code itself writes a computed distance, so the next text change is
     * consumed as programmatic instead of counting as a manual edit.
     */
    private boolean blockTextWatcher;
    /**
     * Stays true only while nothing already stored changes: replacing an existing destination id,
     * typing a distance, or a different start time, distance or duration each clears it, and
     * nothing sets it back to true on this screen.
     */
    private boolean keepVersion = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_edit);

        distanceEditText = findViewById(R.id.track_edit_distance_edit_text);
        datePicker = findViewById(R.id.track_edit_date_picker);
        timePicker = findViewById(R.id.track_edit_time_picker);
        hoursEditText = findViewById(R.id.track_edit_hours_edit_text);
        minutesEditText = findViewById(R.id.track_edit_minutes_edit_text);
        saveButton = findViewById(R.id.track_edit_save_button);
        cancelButton = findViewById(R.id.track_edit_cancel_button);
        calcButton = findViewById(R.id.track_edit_calculate_distance_button);

        destinationPicker = findViewById(R.id.track_edit_destination_picker);
        destinationPicker.setParentActivity(this);

        //only 24h
        timePicker.setIs24HourView(true);

        // An extra means editing; each destination is then looked up by id, and its callback fills
        // the picker and the track, while a null result leaves that end empty.
        if ((track = (Track) getIntent().getSerializableExtra(EDIT_TRACK_EXTRA)) != null) {
            //editing an existing track
            getSupportActionBar().setTitle(R.string.edit_track);

            // fill in all the old data into the edit boxes
            setupViews();

            // find start and end destination objects & set them to the destination picker view
            StorageHelper.sharedInstance.findDestinationById(track.getStartDestinationId(), new Callbackable<Destination>() {
                @Override
                public void callback(Destination data) {
                    if (data == null) {
                        // no destination found, nothing to set
                        return;
                    }

                    // Keeping the object on the track is what calculateDistanceBetweenDestinations
                    // and the location rewrite on save rely on.
                    track.startDestination = data;
                    destinationPicker.setStartDestination(data);
                }
            });

            StorageHelper.sharedInstance.findDestinationById(track.getEndDestinationId(), new Callbackable<Destination>() {
                @Override
                public void callback(Destination data) {
                    if (data == null) {
                        // no destination found, nothing to set
                        return;
                    }

                    track.endDestination = data;
                    destinationPicker.setEndDestination(data);
                }
            });
        } else {
            // creating a new track - initialize everything
            getSupportActionBar().setTitle(R.string.create_new_track);
            // A fresh Track has no id, so saving takes the insert branch.
            track = new Track();
        }

        // setup all the listeners
        setupListeners();
    }

    private void setupListeners() {
        destinationPicker.setOnStartDestinationChangedCallback(new Callbackable<Destination>() {
            @Override
            public void callback(Destination destination) {
                // A start choice keeps the version only when no start destination was set before,
                // meaning id null or 0; replacing an existing one clears keepVersion.
                keepVersion = keepVersion &&
                        (track.getStartDestinationId() == null ||
                                track.getStartDestinationId() == 0);

                track.setStartDestinationId(destination.getId());
                track.startDestination = destination;
                track.setHasPickedDestination(true);

                calculateDistanceBetweenDestinations();
            }
        });

        destinationPicker.setOnEndDestinationChangedCallback(new Callbackable<Destination>() {
            @Override
            public void callback(Destination destination) {
                // Same rule for the end destination.
                keepVersion = keepVersion &&
                        (track.getEndDestinationId() == null ||
                                track.getEndDestinationId() == 0);

                track.setEndDestinationId(destination.getId());
                track.endDestination = destination;
                track.setHasPickedDestination(true);

                calculateDistanceBetweenDestinations();
            }
        });

        distanceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A write flagged by blockTextWatcher is swallowed once and the flag reset, so
                // only user typing reaches the lines below.
                if (blockTextWatcher) {
                    blockTextWatcher = false;
                    return;
                }

                manuallyEditedDistance = true;

                keepVersion = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comma decimals become dots so Double.valueOf can parse an entry like 12,5; an
                // empty field returns without saving anything.
                String manualDistance = distanceEditText.getText().toString().replace(',', '.');

                if (manualDistance.isEmpty()) {
                    return;
                }

                int hour = 0, minute = 0;


                // getHour and getMinute exist from API 23 on; older devices use getCurrentHour and
                // getCurrentMinute.
                if (Build.VERSION.SDK_INT >= 23) {
                    hour = timePicker.getHour();
                    minute = timePicker.getMinute();
                } else {
                    hour = timePicker.getCurrentHour();
                    minute = timePicker.getCurrentMinute();
                }

                //merge date picker with time (because it should be only one start time!)
                final Calendar newTimeCalendar = new GregorianCalendar();

                // DatePicker months are zero-based, which is what Calendar.set expects, so no
                // adjustment is needed.
                newTimeCalendar.set(datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth(),
                        hour,
                        minute);

                newTimeCalendar.set(Calendar.SECOND, 0);
                newTimeCalendar.set(Calendar.MILLISECOND, 0);

                // The stored start time is cut to the minute the same way, so seconds held in it
                // never count as a change.
                Calendar existingTimeCalendar = new GregorianCalendar();
                existingTimeCalendar.setTimeInMillis(track.getStartTime().getTime());
                existingTimeCalendar.set(Calendar.SECOND, 0);
                existingTimeCalendar.set(Calendar.MILLISECOND, 0);

                // From here keepVersion is ANDed with one equality per field: start time,
                // distance, duration. For distance, a stored 12345.6 m shows as 12.35 (with a
                // comma in some locales, hence the replace), so leaving 12.35 keeps 12345.6 m
                // exactly and keepVersion unchanged, while typing 12.4 saves 12400 m.
                long newMillis = newTimeCalendar.getTimeInMillis();
                long existingMillis = existingTimeCalendar.getTimeInMillis();

                // check if the date has changed
                keepVersion = keepVersion && (newMillis == existingMillis);

                //convert km in m; an untouched field, which shows the stored distance rounded, keeps it
                final double newDistance = manualDistance.equals(String.format("%.2f", track.getDistance() / 1000).replace(',', '.'))
                        ? track.getDistance() : Double.valueOf(manualDistance) * 1000;

                // check if the distance value has changed
                keepVersion = keepVersion && (track.getDistance() == newDistance);

                //create duration
                String hoursFieldValue = hoursEditText.getText().toString();
                String minutesFieldValue = minutesEditText.getText().toString();

                // An empty hours or minutes field counts as 0.
                Integer hours = hoursFieldValue.isEmpty() ? 0 : Integer.valueOf(hoursFieldValue);
                Integer minutes = minutesFieldValue.isEmpty() ? 0 : Integer.valueOf(minutesFieldValue);

                // The duration is in milliseconds, so 1 h 30 min gives (60 + 30) * 60 * 1000 =
                // 5,400,000. Fields that still show the stored duration's whole minutes keep it.
                final long newDuration = (hours * 60 + minutes == track.getDuration() / 60000)
                        ? track.getDuration() : (hours * 60 + minutes) * 60 * 1000;

                // check if the duration value has changed
                keepVersion = keepVersion && newDuration == track.getDuration();

                // Writes the new distance, start time and duration into the track; called directly
                // before an insert and handed to updateTrack for an update.
                Callbackable<Track> storeTrackPropertiesCallback = new Callbackable<Track>() {
                    @Override
                    public void callback(Track data) {
                        track.setDistance(newDistance);
                        track.setStartTime(newTimeCalendar.getTime());
                        track.setDuration(newDuration);
                    }
                };

                // Runs when storage returns the saved track: that instance replaces track, its
                // locations are rewritten, and only then is the result set and the screen
                // finished.
                final Callbackable<Track> insertTrackCallback = new Callbackable<Track>() {
                    @Override
                    public void callback(Track data) {
                        track = data;

                        updateTrackLocationsForManualTrack(new Callbackable<Void>() {
                            @Override
                            public void callback(Void data) {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra(EDIT_TRACK_EXTRA, track);

                                setResult(RESULT_OK, returnIntent);
                                finish();
                            }
                        });
                    }
                };


                // insert track if it doesnt have an id, otherwise update the one which already exist
                if (track.getTrackId() == null) {
                    // The values have to be on the track before insertTrack receives it.
                    storeTrackPropertiesCallback.callback(track);

                    StorageHelper.sharedInstance.insertTrack(track, insertTrackCallback);
                } else {
                    StorageHelper.sharedInstance.updateTrack(track,
                            storeTrackPropertiesCallback,
                            insertTrackCallback,
                            keepVersion);
                }

                // Requested right after the insert or update was started, without waiting for
                // their callbacks; its own callback does nothing.
                StorageHelper.sharedInstance.makeCheckpoint(new Callbackable<Void>() {
                    @Override
                    public void callback(Void unused) {
                    }
                });

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        calcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the manual flag is what lets this button override a typed distance.
                manuallyEditedDistance = false;
                calculateDistanceBetweenDestinations();
            }
        });
    }

    private void calculateDistanceBetweenDestinations() {
        // No lookup without both destination objects, or once the user has typed a distance.
        if (track.startDestination == null ||
                track.endDestination == null ||
                manuallyEditedDistance) {
            return;
        }

        final Callbackable<Double> updateViewCallback = new Callbackable<Double>() {
            @Override
            public void callback(final Double distance) {
                // The result is applied on the UI thread whatever thread delivers it;
                // blockTextWatcher is set just before setText so this write is not taken as a
                // manual edit. The value is divided by 1000 and shown with two decimals, so 8421.0
                // becomes 8.42.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        blockTextWatcher = true;
                        distanceEditText.setText(String.format("%.2f", distance / 1000));
                    }
                });

            }
        };

        // The end location is looked up inside the start lookup's callback, so both are at hand
        // when the distance is requested.
        StorageHelper.sharedInstance
                .findLocationById(track.startDestination.getLocationId(), new Callbackable<MPLocation>() {
                    @Override
                    public void callback(final MPLocation startLocation) {
                        StorageHelper.sharedInstance
                                .findLocationById(track.endDestination.getLocationId(), new Callbackable<MPLocation>() {
                                    @Override
                                    public void callback(MPLocation endLocation) {
                                        Location startLoc = MapsApiService.toNativeLocation(startLocation);
                                        Location endLoc = MapsApiService.toNativeLocation(endLocation);

                                        MapsApiService.fetchDistanceBetween(TrackEditActivity.this,
                                                startLoc,
                                                endLoc,
                                                updateViewCallback);
                                    }
                                });
                    }
                });
    }

    /**
     * Only a track with exactly two stored locations has them deleted and replaced by its
     * destinations' locations, which needs both track.startDestination and track.endDestination
     * set; any other count is left as is and the callback runs at once.
     */
    private void updateTrackLocationsForManualTrack(final Callbackable<Void> callback) {
        StorageHelper.sharedInstance.getLocationsForTrack(track, new Callbackable<List<MPLocation>>() {
            @Override
            public void callback(List<MPLocation> data) {
                // check if the track has exactly two locations
                if (data.size() == 2) {
                    // if yes, delete them
                    StorageHelper.sharedInstance.deleteLocations(data, new Callbackable<Void>() {
                        @Override
                        public void callback(Void data) {
                            setDestinationsAsLocations(callback);
                        }
                    });
                } else {
                    callback.callback(null);
                }
            }
        });
    }

    /**
     * The end is added only after adding the start reports back, so the start lands first and the
     * end second.
     */
    private void setDestinationsAsLocations(final Callbackable<Void> callback) {
        //set locations for this track, according to the destinations
        //start destination as the first location, end destination as the second location
        setDestinationAsLocation(track.startDestination, new Callbackable<Void>() {
            @Override
            public void callback(Void data) {
                setDestinationAsLocation(track.endDestination, callback);
            }
        });
    }

    /**
     * The caller's callback runs only after addLocationToTrack has answered.
     */
    private void setDestinationAsLocation(Destination destination, final Callbackable<Void> callback) {
        StorageHelper.sharedInstance.findLocationById(destination.getLocationId(), new Callbackable<MPLocation>() {
            @Override
            public void callback(MPLocation data) {
                if (StorageHelper.sharedInstance != null) {
                    StorageHelper.sharedInstance.addLocationToTrack(track, data, new Callbackable<Track>() {
                        @Override
                        public void callback(Track data) {
                            callback.callback(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fills every field from track; called from onCreate, so runOnUiThread executes it right away.
     */
    private void setupViews() {
        // set track's values to the edit boxes
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Date startDate = track.getStartTime();

                Calendar startDateCalendar = new GregorianCalendar();
                startDateCalendar.setTime(startDate);

                int year = startDateCalendar.get(Calendar.YEAR);
                int month = startDateCalendar.get(Calendar.MONTH);
                int day = startDateCalendar.get(Calendar.DAY_OF_MONTH);
                int hour = startDateCalendar.get(Calendar.HOUR_OF_DAY);
                int minute = startDateCalendar.get(Calendar.MINUTE);

                //convert m in km
                distanceEditText.setText(String.format("%.2f", track.getDistance() / 1000));

                // The Calendar month is zero-based and DatePicker takes it as it stands.
                datePicker.updateDate(year, month, day);

                // Same API-23 split as when reading the picker on save.
                if (Build.VERSION.SDK_INT >= 23) {
                    timePicker.setHour(hour);
                    timePicker.setMinute(minute);
                } else {
                    timePicker.setCurrentHour(hour);
                    timePicker.setCurrentMinute(minute);
                }

                //the duration is stored in millis, we will show it in hours and minutes
                double durationInMins = track.getDuration() / 60000.0d;

                // Milliseconds are split into hours and minutes: 5,430,000 ms is 90.5 min, giving
                // 1 hour and (int) 30.5 = 30 minutes, so leftover seconds are dropped.
                Integer hours = (int) Math.floor(durationInMins / 60.0);
                Integer minutes = (int) (durationInMins % 60.0);

                hoursEditText.setText(String.valueOf(hours));
                minutesEditText.setText(String.valueOf(minutes));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the destination picker.
        destinationPicker.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the start destination on picker and track; this method itself touches neither
     * keepVersion nor hasPickedDestination and starts no distance lookup.
     */
    public void setStartDestination(Destination pickedDestination) {
        destinationPicker.setStartDestination(pickedDestination);

        // set the ids in the in-memory object, so we can save the track later and it will get the updated destination IDs
        track.setStartDestinationId(pickedDestination.getId());
        track.startDestination = pickedDestination;
    }

    /**
     * Same as setStartDestination, for the end destination.
     */
    public void setEndDestination(Destination pickedDestination) {
        destinationPicker.setEndDestination(pickedDestination);

        // set the ids in the in-memory object, so we can save the track later and it will get the updated destination IDs
        track.setEndDestinationId(pickedDestination.getId());
        track.endDestination = pickedDestination;
    }
}
