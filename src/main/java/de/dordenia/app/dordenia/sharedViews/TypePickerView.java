/*
 * A three-way selector for a track's type (business, private or commute) that reports the user's
 * choice through typePickedCallback. Private and commute take effect at once. Business first needs
 * a business-partner destination when the track has none: an internal DestinationPickerView runs
 * the place-picker flow, and the saved track then leads to a purpose dialog. Business is shown and
 * reported only once that purpose is saved. pickedType keeps the last confirmed type so that a
 * cancelled dialog can repaint it. setupWithTrack must run before any button is tapped and before
 * setParentActivity, since both use the internal picker it creates, and the host must pass
 * place-picker results to onDestinationPickedResult.
 */
package de.dordenia.app.dordenia.sharedViews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dordenia.app.dordenia.R;
import de.dordenia.app.dordenia.models.Destination;
import de.dordenia.app.dordenia.models.Track;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

public class TypePickerView extends LinearLayout {

    private Button businessButton;
    private Button privateButton;
    private Button commuteButton;
    private TextView businessReasonTextView;
    private int pickedType = -1; // the last confirmed type's index; -1 while none is
    /**
     * Track being edited; it is replaced by the updated track after a picked destination is
     * stored.
     */
    private Track track;
    private Context context;

    /**
     * Internal picker created in setupWithTrack and not added to this view's layout; it only opens
     * the place picker and stores destinations.
     */
    private DestinationPickerView destinationPickerView;
    private DestinationPickerView mChosenDestinationPickerView;
    /**
     * Called with the type name before a type is shown, also when a type is restored or repainted
     * after a cancel.
     */
    private Callbackable<String> onAboutToPickTypeCallback;

    /**
     * Root view of the screen, searched for the destination texts that are shown around this
     * picker.
     */
    private View view;
    /**
     * True when the root view lacks any of the four track-detail texts; the texts are then read
     * from the unchecked-tracks list item ids instead.
     */
    private boolean isUncheckedTracksList;
    /**
     * Texts copied from the screen when the partner dialog opens and pushed into the internal
     * picker before the place picker starts.
     */
    private String startDestinationName;
    private String startDestinationAddress;
    private String endDestinationName;
    private String endDestinationAddress;
    private TextView mStartDestinationNameView;
    private TextView mStartDestinationAddressView;
    private TextView mEndDestinationNameView;
    private TextView mEndDestinationAddressView;
    private TextView mStartDestinationNameListView;
    private TextView mStartDestinationAddressListView;
    private TextView mEndDestinationNameListView;
    private TextView mEndDestinationAddressListView;

    public TypePickerView(Context context) {
        super(context);
        init(context);
    }

    public TypePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TypePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setParentActivity(Activity parentActivity) {
        this.destinationPickerView.setParentActivity(parentActivity);
    }

    /**
     * Caches the buttons and wires them to indices 0, 1 and 2 with avoidCallback false, which
     * marks a user tap.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_type_picker, this);

        this.context = context;
        businessButton = findViewById(R.id.type_picker_business_button);
        privateButton = findViewById(R.id.type_picker_private_button);
        commuteButton = findViewById(R.id.type_picker_commute_button);
        businessReasonTextView = findViewById(R.id.type_picker_business_reason_text_view);

        businessButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View generalView) {
                onTypePicked(0, false);
            }
        });
        privateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View generalView) {
                onTypePicked(1, false);
            }
        });
        commuteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View generalView) {
                onTypePicked(2, false);
            }
        });
    }

    /**
     * Receives {"private"}, {"commute"} or {"business", reason}; restores and repaints never
     * trigger it.
     */
    private Callbackable<String[]> typePickedCallback;
    public void setOnTypePickedCallback(Callbackable<String[]> callback) {
        typePickedCallback = callback;
    }

    /**
     * Builds the internal picker for this track and shows the stored type with avoidCallback true,
     * so restoring reports nothing. A null, empty or unknown type leaves the buttons as inflated
     * and pickedType at -1.
     */
    public void setupWithTrack(Track workingTrack) {
        track = workingTrack;

        destinationPickerView = setupDestinationPickerView();

        if (workingTrack.getType() != null && !workingTrack.getType().isEmpty()) {
            switch (workingTrack.getType()) {
                case "business":
                    onTypePicked(0, true);
                    break;
                case "private":
                    onTypePicked(1, true);
                    break;
                case "commute":
                    onTypePicked(2, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears all three buttons and the reason text, then applies index. With avoidCallback true
     * the type is only painted. A tap on business paints nothing itself: it opens the partner
     * dialog when the track has no picked destination, otherwise the purpose dialog. Index -1 only
     * clears; for example, cancelling the first business tap on an untyped track leaves every
     * button blank.
     */
    private void onTypePicked(int index, Boolean avoidCallback) {
        // Reset UI
        businessButton.setBackground(null);
        privateButton.setBackgroundColor(Color.TRANSPARENT);
        commuteButton.setBackground(null);

        businessButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        privateButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        commuteButton.setTextColor(getResources().getColor(R.color.colorPrimary));

        businessReasonTextView.setText("");

        // Set UI based on index
        switch (index) {
            case 0:
                if (onAboutToPickTypeCallback != null)
                    onAboutToPickTypeCallback.callback("business");

                // Restore path: shows the stored reason without asking for one.
                if(avoidCallback) {
                    businessButton.setBackground(getResources().getDrawable(R.drawable.type_picker_selected_left));
                    businessButton.setTextColor(Color.WHITE);
                    businessReasonTextView.setText(track.getReason());
                    pickedType = 0;
                } else if(!track.getHasPickedDestination()) {
                    openDestinationPickerDialog();
                } else {
                    openReasonPicker();
                }

                break;
            case 1:
                if (onAboutToPickTypeCallback != null)
                    onAboutToPickTypeCallback.callback("private");

                // Private is shown and confirmed at once, without a dialog.
                privateButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                privateButton.setTextColor(Color.WHITE);
                pickedType = 1;

                if(typePickedCallback != null && !avoidCallback)
                    typePickedCallback.callback(new String[]{ "private" });

                break;
            case 2:
                if (onAboutToPickTypeCallback != null)
                    onAboutToPickTypeCallback.callback("commute");

                commuteButton.setBackground(getResources().getDrawable(R.drawable.type_picker_selected_right));
                commuteButton.setTextColor(Color.WHITE);
                // Commute is confirmed at once, in the same way as private.
                pickedType = 2;

                if(typePickedCallback != null && !avoidCallback)
                    typePickedCallback.callback(new String[]{ "commute" });

                break;
            default:
                break;
        }
    }

    /**
     * Pre-filled with the track's current reason. Save shows business, sets pickedType to 0 and
     * reports {"business", reason}. Cancel repaints the previous type; for example, from private
     * (1) it returns to private and reports nothing.
     */
    private void openReasonPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Zweck");
        builder.setMessage("Bitte geben Sie den Zweck der Geschäftsfahrt ein.");

        // Set up the input
        final EditText input = new EditText(context);
        input.setText(track.getReason());
        input.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        builder.setView(input);

        builder.setPositiveButton("Speichern", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String reason = input.getText().toString();
                // Set data to UI
                businessButton.setBackground(getResources().getDrawable(R.drawable.type_picker_selected_left));
                businessButton.setTextColor(Color.WHITE);
                businessReasonTextView.setText(reason);
                pickedType = 0;

                // Callback
                if (typePickedCallback == null) return;
                typePickedCallback.callback(new String[]{"business", reason });
            }
        });
        builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onTypePicked(pickedType, true);
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Asks whether a start or an end partner should be picked. Before the dialog shows, it copies
     * the name and address texts from the surrounding screen: the track-detail ids when all four
     * exist, otherwise the list-item ids. These are pushed into the internal picker, so its
     * openPlacePicker sends the texts the user can see.
     */
    private void openDestinationPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Geschäftspartner");
        builder.setMessage("Haben Sie bereits einen Geschäftspartner ausgewählt?. Die Pflege ist aus Sicht des Finanzamtes Pflicht!");

        view = getRootView();
        mChosenDestinationPickerView = view.findViewById(R.id.track_details_destination_picker);
        setupDestinationViews();

        if(!isUncheckedTracksList) {
            startDestinationName = mStartDestinationNameView.getText().toString();
            startDestinationAddress = mStartDestinationAddressView.getText().toString();
            endDestinationName = mEndDestinationNameView.getText().toString();
            endDestinationAddress = mEndDestinationAddressView.getText().toString();
        } else {
            if(mStartDestinationNameListView != null) {
                startDestinationName = mStartDestinationNameListView.getText().toString();
            }
            if(mStartDestinationAddressListView != null) {
                // A list item without an address view shows one line per side, so that line is
                // used as the address and the name is left empty.
                startDestinationAddress = mStartDestinationAddressListView.getText().toString();
            } else {
                startDestinationName = "";
                startDestinationAddress = mStartDestinationNameListView.getText().toString();
            }
            if(mEndDestinationNameListView != null) {
                endDestinationName = mEndDestinationNameListView.getText().toString();
            }
            if(mEndDestinationAddressListView != null) {
                endDestinationAddress = mEndDestinationAddressListView.getText().toString();
            } else {
                endDestinationName = "";
                endDestinationAddress = mEndDestinationNameListView.getText().toString();
            }
        }
        builder.setPositiveButton("Kunde wählen (Start)", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The start button opens the picker with request code 0; its result has to come
                // back through onDestinationPickedResult.
                destinationPickerView.setDestinationName(0, startDestinationName);
                destinationPickerView.setDestinationAddress(0, startDestinationAddress);
                destinationPickerView.openPlacePicker(0);
            }
        });
        builder.setNegativeButton("Kunde wählen (Ende)", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                destinationPickerView.setDestinationName(1, endDestinationName);
                destinationPickerView.setDestinationAddress(1, endDestinationAddress);
                destinationPickerView.openPlacePicker(1);
            }
        });
        builder.setNeutralButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Like the reason dialog, cancelling repaints the last confirmed type
                onTypePicked(pickedType, true);
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Looks up both id sets in the root view. If any of the four detail texts is missing, list
     * mode is switched on; the empty branch keeps detail mode when all four are found.
     */
    private void setupDestinationViews() {
        isUncheckedTracksList = false;
        mStartDestinationNameView = view.findViewById(R.id.track_details_start_destination_name_text_view);
        mStartDestinationAddressView = view.findViewById(R.id.track_details_start_destination_address_text_view);
        mEndDestinationNameView = view.findViewById(R.id.track_details_end_destination_name_text_view);
        mEndDestinationAddressView = view.findViewById(R.id.track_details_end_destination_address_text_view);
        mStartDestinationNameListView = view.findViewById(R.id.unchecked_tracks_list_item_start_destination_name_text_view);
        mStartDestinationAddressListView = view.findViewById(R.id.unchecked_tracks_list_item_start_destination_address_text_view);
        mEndDestinationNameListView = view.findViewById(R.id.unchecked_tracks_list_item_end_destination_name_text_view);
        mEndDestinationAddressListView = view.findViewById(R.id.unchecked_tracks_list_item_end_destination_address_text_view);
        if(mStartDestinationNameView != null && mStartDestinationAddressView != null && mEndDestinationNameView != null && mEndDestinationAddressView != null) {
        } else {
            isUncheckedTracksList = true;
        }
    }

    /**
     * Uses this view's context and no activity. setStartDestination and setEndDestination
     * therefore only resolve locations here and skip their text updates. When a new start or end
     * is saved, its id goes onto the track, hasPickedDestination is set and the track is updated.
     * The updated track then opens the purpose dialog, so a business tap continues from partner to
     * purpose.
     */
    private DestinationPickerView setupDestinationPickerView() {
        DestinationPickerView destinationPickerView = new DestinationPickerView(context);

        destinationPickerView.setStartDestination(track.startDestination);
        destinationPickerView.setEndDestination(track.endDestination);

        // Shared by both sides: it stores the updated track and continues with the purpose dialog.
        final Callbackable onTrackUpdatesCallback = new Callbackable<Track>() {
            @Override
            public void callback(Track updatedTrack) {
                track = updatedTrack;
                openReasonPicker();
            }
        };

        destinationPickerView.setOnStartDestinationChangedCallback(new Callbackable<Destination>() {
            @Override
            public void callback(Destination destination) {
                track.setStartDestinationId(destination.getId());
                track.setHasPickedDestination(true);
                StorageHelper.sharedInstance.updateTrack(track, onTrackUpdatesCallback, true);
            }
        });

        destinationPickerView.setOnEndDestinationChangedCallback(new Callbackable<Destination>() {
            @Override
            public void callback(Destination destination) {
                track.setEndDestinationId(destination.getId());
                track.setHasPickedDestination(true);
                StorageHelper.sharedInstance.updateTrack(track, onTrackUpdatesCallback, true);
            }
        });

        return destinationPickerView;
    }

    /**
     * Forwards the result to the internal picker, which skips results whose request code differs
     * from its last opened picker.
     */
    public void onDestinationPickedResult(int requestCode, int resultCode, Intent data) {
        destinationPickerView.onActivityResult(requestCode, resultCode, data);
    }

    public void setOnAboutToPickTypeCallback(Callbackable<String> callback) {
        onAboutToPickTypeCallback = callback;
    }
}
