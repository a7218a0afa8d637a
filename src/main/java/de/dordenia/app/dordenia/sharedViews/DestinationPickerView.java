/*
 * Shows a start and an end destination, each as a name and an address, and lets the user replace
 * either one through DordeNiaPlacePickerActivity. Tapping a side calls openPlacePicker with
 * request code 0 for start or 1 for end. That code is kept in placePickerRequest and later decides
 * which side a stored result updates. The host activity must pass its activity results to
 * onActivityResult. A picked place goes through a customer-name prompt, is stored through
 * StorageHelper as a location and then as a destination, is handed to the matching
 * changed-callback and is then shown. setParentActivity must come before any picker opens, because
 * the intent and the dialogs are built on that activity.
 */
package de.dordenia.app.dordenia.sharedViews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import de.dordenia.app.dordenia.DordeNiaPlacePickerActivity;
import de.dordenia.app.dordenia.R;
import de.dordenia.app.dordenia.models.Destination;
import de.dordenia.app.dordenia.models.MPLocation;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

public class DestinationPickerView extends LinearLayout {

    /**
     * Tappable area for the start side; its click opens the picker with request code 0.
     */
    private View startDestinationLayout;
    private TextView startDestinationNameTextView;
    private TextView startDestinationAddressTextView;
    /**
     * Start coordinates, filled either when the StorageHelper lookup in setStartDestination calls
     * back or by setStartLocation. While this is non-null, openPlacePicker opens the picker at it.
     */
    private MPLocation startLocation;

    private View endDestinationLayout;
    private TextView endDestinationNameTextView;
    private TextView endDestinationAddressTextView;
    private MPLocation endLocation;

    /**
     * Starts the picker, owns the dialogs and runs text updates on the UI thread; it stays null
     * until setParentActivity is called.
     */
    private Activity activity;

    /**
     * Request code of the picker opened last, 0 for start and 1 for end. onActivityResult ignores
     * results with any other code, and setAndSaveDestination reads it to choose the side it
     * updates.
     */
    private int placePickerRequest;

    /**
     * Called with the stored destination after a new start is saved, before this view shows that
     * destination.
     */
    private Callbackable<Destination> onStartDestinationChanged;
    private Callbackable<Destination> onEndDestinationChanged;

    public DestinationPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public DestinationPickerView(Context context) {
        super(context);
        init(context);
    }

    public DestinationPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates the layout into this view and caches its children; setupListeners runs last because
     * it needs the two layouts found here.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_destination_picker, this);

        // Start Destination UI
        startDestinationLayout = findViewById(R.id.destination_picker_start_layout);
        startDestinationNameTextView = findViewById(R.id.track_details_start_destination_name_text_view);
        startDestinationAddressTextView = findViewById(R.id.track_details_start_destination_address_text_view);

        // End Destination UI
        endDestinationLayout = findViewById(R.id.destination_picker_end_layout);
        endDestinationNameTextView = findViewById(R.id.track_details_end_destination_name_text_view);
        endDestinationAddressTextView = findViewById(R.id.track_details_end_destination_address_text_view);

        setupListeners();
    }

    public void setParentActivity(Activity parentActivity) {
        activity = parentActivity;
    }

    private void setupListeners() {
        // Start Destination Picker
        startDestinationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View generalView) {
                // 0 and 1 are the side codes that openPlacePicker, onActivityResult and
                // setAndSaveDestination all share.
                openPlacePicker(0);
            }
        });

        // End Destination Picker
        endDestinationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View generalView) {
                openPlacePicker(1);
            }
        });
    }

    /**
     * Does nothing for null. The text is set only when a parent activity exists, because the
     * update is posted through runOnUiThread. The location lookup by id runs in either case, so
     * startLocation can fill even while the text stays blank.
     */
    public void setStartDestination(final Destination startDestination) {
        if (startDestination == null) return;

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startDestinationNameTextView.setText(startDestination.getName());
                    startDestinationAddressTextView.setText(startDestination.getAddress());
                }
            });
        }

        StorageHelper.sharedInstance.findLocationById(startDestination.getLocationId(), new Callbackable<MPLocation>() {
            @Override
            public void callback(MPLocation location) {
                startLocation = location;
            }
        });
    }
    /**
     * Writes the name into the start (0) or end (1) name text and leaves the stored location
     * alone; any other number or a null name changes nothing. It looks the views up by the same
     * ids that init caches.
     */
    public void setDestinationName(final int placePickerRequestNumber, final String destinationName) {
        if(placePickerRequestNumber == 0) {
            if(destinationName == null) return;
            TextView startDestinationNameTextView = findViewById(R.id.track_details_start_destination_name_text_view);
            startDestinationNameTextView.setText(destinationName);
        } else if(placePickerRequestNumber == 1) {
            if(destinationName == null) return;
            TextView endDestinationNameTextView = findViewById(R.id.track_details_end_destination_name_text_view);
            endDestinationNameTextView.setText(destinationName);
        }
    }
    /**
     * Works like setDestinationName, but for the address texts.
     */
    public void setDestinationAddress(final int placePickerRequestNumber, final String destinationAddress) {
        if(placePickerRequestNumber == 0) {
            if(destinationAddress == null) return;
            TextView startDestinationAddressTextView = findViewById(R.id.track_details_start_destination_address_text_view);
            startDestinationAddressTextView.setText(destinationAddress);
        } else if(placePickerRequestNumber == 1) {
            if(destinationAddress == null) return;
            TextView endDestinationAddressTextView = findViewById(R.id.track_details_end_destination_address_text_view);
            endDestinationAddressTextView.setText(destinationAddress);
        }


    }

    /**
     * Mirror of setStartDestination for the end side; endLocation fills when the lookup calls
     * back.
     */
    public void setEndDestination(final Destination endDestination) {
        if (endDestination == null) return;

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endDestinationNameTextView.setText(endDestination.getName());
                    endDestinationAddressTextView.setText(endDestination.getAddress());
                }
            });
        }

        StorageHelper.sharedInstance.findLocationById(endDestination.getLocationId(), new Callbackable<MPLocation>() {
            @Override
            public void callback(MPLocation location) {
                endLocation = location;
            }
        });
    }

    /**
     * Sets the coordinates directly, without a StorageHelper lookup and without changing the shown
     * texts.
     */
    public void setStartLocation(MPLocation startLocation) {
        this.startLocation = startLocation;
    }

    public void setEndLocation(MPLocation endLocation) {
        this.endLocation = endLocation;
    }

    /**
     * When the chosen side's location is known, the intent carries it as a LatLng together with
     * the shown name and address and isLocationSet true. Otherwise it carries only isLocationSet
     * false, for example when the end side is picked before its lookup has called back. The side
     * number is also the request code, so the host receives 0 or 1.
     */
    public void openPlacePicker(Integer placePickerRequestNumber) {
        Intent placePickerIntent = new Intent(activity, DordeNiaPlacePickerActivity.class);
        // Stored before launching, so that the result can be matched and routed to the right side
        // later.
        placePickerRequest = placePickerRequestNumber;

        if (placePickerRequestNumber == 0 && startLocation != null) {
            placePickerIntent.putExtra("location", new LatLng(startLocation.getLatitude(), startLocation.getLongitude()));
            placePickerIntent.putExtra("destinationName", startDestinationNameTextView.getText().toString());
            placePickerIntent.putExtra("destinationAddress", startDestinationAddressTextView.getText().toString());
            placePickerIntent.putExtra("isLocationSet", true);
        } else if (placePickerRequestNumber == 1 && endLocation != null) {
            placePickerIntent.putExtra("location", new LatLng(endLocation.getLatitude(), endLocation.getLongitude()));
            placePickerIntent.putExtra("destinationName", endDestinationNameTextView.getText().toString());
            placePickerIntent.putExtra("destinationAddress", endDestinationAddressTextView.getText().toString());
            placePickerIntent.putExtra("isLocationSet", true);
        } else {
            placePickerIntent.putExtra("isLocationSet", false);
        }

        activity.startActivityForResult(placePickerIntent, placePickerRequestNumber);
    }

    /**
     * Results carrying another request code are skipped, so the host can forward all of its
     * results here. Only RESULT_OK goes on: it reads the Place from the extras and asks whether to
     * add a customer name. Any other result changes nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != placePickerRequest) return;
        if (resultCode == Activity.RESULT_OK) {
            final Place place = (Place)data.getExtras().get(DordeNiaPlacePickerActivity.EXTRA_PLACE);

            // One listener serves both buttons. Positive opens the name entry; negative saves the
            // place under its own name by passing a null customer name.
            DialogInterface.OnClickListener customerNameDialogListener = new DialogInterface.OnClickListener() {
                @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        openCustomerNameDialog(place);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        setAndSaveDestination(place, null);
                        dialog.cancel();
                        break;
                }
            }

            };

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Kundenname hinzufügen?").setMessage("Möchten Sie der gewählten Adresse einen Kundennamen hinzufügen?").setPositiveButton("Kundenname eingeben", customerNameDialogListener).setNegativeButton("Bereits über Liste ausgewählt", customerNameDialogListener).show();
        }
    }

    /**
     * Both buttons save the place. Save uses the typed text as the name even when it is empty,
     * because only null falls back to the place name, so an empty field stores the name "". Cancel
     * stores the place under its own name.
     */
    private void openCustomerNameDialog(final Place place) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Kundenname");
        builder.setMessage("Bitte geben Sie den Kundennamen ein.");

        // Set up the input
        final EditText input = new EditText(activity);
        input.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        builder.setView(input);

        builder.setPositiveButton("Speichern", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String customerName = input.getText().toString();
                setAndSaveDestination(place, customerName);
            }
        });
        builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setAndSaveDestination(place, null);
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * The name is the customer name when one is given, otherwise the place's name. The location is
     * inserted first because the destination needs its generated id, and the nested callbacks keep
     * that order. A null place saves nothing.
     */
    private void setAndSaveDestination(Place place, String customerName) {

        if(place == null) return;

        final Destination destination = new Destination();

        if ( customerName != null) {
            destination.setName(customerName);
        } else {
            destination.setName(place.getName().toString());
        }

        destination.setAddress(place.getAddress().toString());

        LatLng placeLocation = place.getLatLng();
        MPLocation location = new MPLocation();
        location.setLatitude(placeLocation.latitude);
        location.setLongitude(placeLocation.longitude);

        StorageHelper.sharedInstance.insertLocation(location, new Callbackable<MPLocation>() {
            @Override
            public void callback(MPLocation savedLocation) {
                destination.setLocationId(savedLocation.getId());
                StorageHelper.sharedInstance.insertDestination(destination, new Callbackable<Destination>() {
                    @Override
                    public void callback(Destination savedDestination) {
                        // placePickerRequest is read when the destination insert calls back, not
                        // when the place was picked. The listener is told first, and then the view
                        // shows the stored destination and reloads its location.
                        if (placePickerRequest == 0) {
                            onStartDestinationChanged.callback(savedDestination);
                            setStartDestination(savedDestination);
                        } else if (placePickerRequest == 1) {
                            onEndDestinationChanged.callback(savedDestination);
                            setEndDestination(savedDestination);
                        }
                    }
                });
            }
        });
    }

    /**
     * Receives each newly saved start destination; setAndSaveDestination calls it without a null
     * check.
     */
    public void setOnStartDestinationChangedCallback(Callbackable<Destination> onStartDestinationChanged) {
        this.onStartDestinationChanged = onStartDestinationChanged;
    }

    public void setOnEndDestinationChangedCallback(Callbackable<Destination> onEndDestinationChanged) {
        this.onEndDestinationChanged = onEndDestinationChanged;
    }
}
