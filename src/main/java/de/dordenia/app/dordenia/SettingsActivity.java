/*
 * Shows the settings screen, loads four boolean preferences into checkboxes and writes each change
 * back to the same private preferences file as soon as it happens. onCreate binds the views,
 * applies the stored flags to the boxes and only then attaches listeners through setupListeners.
 * The navigation rows open other screens through onClickActivity, which for two of them sends
 * users without a subscription and with more than three tracks to the billing screen instead. The
 * Bluetooth watcher box adds a confirmation dialog and starts or stops BluetoothWatcherService
 * along with the stored flag, and the reset button clears two premium values before asking
 * StorageHelper to reset the app.
 */
package de.dordenia.app.dordenia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import de.dordenia.app.dordenia.setupWizard.SetupWizardActivity;
import de.dordenia.app.dordenia.tracking.BluetoothWatcherService;
import de.dordenia.app.dordenia.tracking.TrackerService;
import de.dordenia.app.dordenia.util.BillingManager;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

public class SettingsActivity extends BackStackActivity {

    private View pdfExportButton;
    private View backupButton;
    private View carSettingsButton;
    private View subscriptionsButton;
    private View impressumButton;
    private Button resetAppButton;
    private CheckBox censorePrivateTracksCheckbox;
    private CheckBox censorePolylineCheckbox;
    private CheckBox delayedStartTrackCheckbox;
    private CheckBox bluetoothWatcherCheckbox;

    /**
     * Opened once in onCreate and captured by every listener and dialog callback, so none of them
     * may run before it is assigned.
     */
    private SharedPreferences sharedPref;

    /**
     * Put with the value true on every Intent this screen starts, both for the chosen target and
     * for the billing redirect.
     */
    public static final String COMING_FROM_SETTINGS = "coming_from_settings";
    public static final String CENSORE_PRIVATE_TRACKS = "censore_private_tracks";
    public static final String CENSORE_POLYLINE = "censore_polyline";
    /**
     * The stored key string differs from the constant's name, so any other reader of this setting
     * must use this constant's value.
     */
    public static final String DELAYED_START = "delete_tracks";
    public static final String BLUETOOTH_WATCHER_ACTIVE = "bluetooth_watcher_active";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Both action bar calls in onCreate dereference getSupportActionBar directly, so the theme
        // must provide a support action bar.
        getSupportActionBar().setTitle("");

        this.pdfExportButton = findViewById(R.id.settings_pdf_export_button);
        this.backupButton = findViewById(R.id.settings_backup_button);
        this.carSettingsButton = findViewById(R.id.settings_car_settings_button);
        this.subscriptionsButton = findViewById(R.id.settings_subscriptions_button);
        this.impressumButton = findViewById(R.id.settings_impressum_button);
        this.resetAppButton = findViewById(R.id.settings_reset_app_button);
        this.censorePrivateTracksCheckbox = findViewById(R.id.settings_censore_private_tracks_checkbox);
        this.censorePolylineCheckbox = findViewById(R.id.settings_censore_polyline_checkbox);
        this.delayedStartTrackCheckbox = findViewById(R.id.settings_delayed_start_track_checkbox);
        this.bluetoothWatcherCheckbox = findViewById(R.id.settings_bluetooth_watcher_checkbox);

        // Other code reading these keys must open the same file name, or it reads a different
        // preferences set.
        this.sharedPref = getSharedPreferences("MoneyPenny", Context.MODE_PRIVATE);

        // Each flag defaults to false when its key has never been written, so a fresh install
        // shows all four boxes unchecked.
        boolean censorePrivateTracks = sharedPref.getBoolean(CENSORE_PRIVATE_TRACKS, false);
        censorePrivateTracksCheckbox.setChecked(censorePrivateTracks);

        boolean censorePolyline = sharedPref.getBoolean(CENSORE_POLYLINE, false);
        censorePolylineCheckbox.setChecked(censorePolyline);

        boolean bluetoothWatcherActive = sharedPref.getBoolean(BLUETOOTH_WATCHER_ACTIVE, false);
        bluetoothWatcherCheckbox.setChecked(bluetoothWatcherActive);

        boolean delayedStart = sharedPref.getBoolean(DELAYED_START, false);
        delayedStartTrackCheckbox.setChecked(delayedStart);

        // Listeners are attached only after the stored values are applied; attached earlier,
        // restoring a checked Bluetooth box would open the confirmation dialog and restoring the
        // others would rewrite the same values.
        setupListeners();

        getSupportActionBar().setElevation(0);
    }

    private void setupListeners() {
        // PDF export and backup pass true and go through the subscription check; the other three
        // rows always open their own screen.
        pdfExportButton.setOnClickListener(onClickActivity(PdfExportActivity.class, true));
        backupButton.setOnClickListener(onClickActivity(BackupActivity.class, true));
        carSettingsButton.setOnClickListener(onClickActivity(SetupWizardActivity.class, false));
        subscriptionsButton.setOnClickListener(onClickActivity(BillingActivity.class, false));
        impressumButton.setOnClickListener(onClickActivity(ImpressumActivity.class, false));

        resetAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener resetAppDialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Confirming zeroes both premium values first, then hands off to
                                // StorageHelper; the screen finishes only when resetApp invokes
                                // the callback, whose Void result is ignored.
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putLong("premium_monthly", 0);
                                editor.putLong("premium_yearly", 0);
                                editor.apply();
                                StorageHelper.sharedInstance.resetApp(new Callbackable<Void>() {
                                    @Override
                                    public void callback(Void result) {
                                        finish();
                                    }
                                });
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel only closes the dialog; nothing is written.
                                dialog.cancel();
                                break;

                        }
                    }
                };

                // Show alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                // Both buttons share resetAppDialogListener, which tells them apart by its which
                // argument.
                builder.setTitle(R.string.delete_everything_question)
                        .setMessage(R.string.all_tracks_and_data_will_be_lost)
                        .setPositiveButton(R.string.delete, resetAppDialogListener)
                        .setNegativeButton(R.string.cancel, resetAppDialogListener)
                        .show();
            }
        });

        // The three plain flags are saved on every toggle with apply, which writes to disk
        // asynchronously, so no save step is needed.
        censorePrivateTracksCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(CENSORE_PRIVATE_TRACKS, isChecked);
                editor.apply();
            }
        });
        censorePolylineCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(CENSORE_POLYLINE, isChecked);
                editor.apply();
            }
        });
        delayedStartTrackCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(DELAYED_START, isChecked);
                editor.apply();
            }
        });


        // Checking the box ends in one of three ways: redirect to billing, the confirmation
        // dialog, or an uncheck on cancel; unchecking always stores false and sends the stop
        // action.
        bluetoothWatcherCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Non-subscribers with more than three tracks are sent to the billing screen
                if(isChecked &&
                        !BillingManager.getInstance().isSubscribed() &&
                        TrackerService.sharedInstance.tracks.size() > 3) {

                    // setChecked runs this listener again with isChecked false, so the else branch
                    // stores false and sends the stop action before the billing screen opens.
                    // Example: an unsubscribed user with 4 tracks lands here; with 3 tracks the
                    // dialog is shown instead.
                    SettingsActivity.this.bluetoothWatcherCheckbox.setChecked(false);
                    Intent intent = new Intent(SettingsActivity.this, BillingActivity.class);
                    intent.putExtra(COMING_FROM_SETTINGS, true);
                    SettingsActivity.this.startActivity(intent);
                    return;
                } else if (isChecked) {

                    // The flag is stored and the service is started only when Start is pressed.
                    // Cancelling the dialog unchecks the box again, which runs the else branch below.
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(R.string.active_bluetooth_watcher)
                            .setMessage("Hierbei wird ein Prozess gestartet der aktiv Ihre Bluetooth Verbindung regelmäßig überprüft. " +
                                    getString(R.string.bluetooth_watcher_description))
                            .setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    // Only this path stores the flag as true; the start action is
                                    // sent with the application context rather than the activity.
                                    editor.putBoolean(BLUETOOTH_WATCHER_ACTIVE, true);
                                    editor.apply();
                                    BluetoothWatcherService.callWithAction(getApplicationContext(), BluetoothWatcherService.ACTION_START_BLUETOOTH_WATCHER_SERVICE);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // cancel, unlike dismiss, fires the OnCancelListener below, so
                                    // Cancel reverts the box just as a back press or an outside
                                    // touch does.
                                    dialog.cancel();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    bluetoothWatcherCheckbox.setChecked(false);
                                }
                            })
                            .show();

                } else {
                    // Runs for a direct uncheck and for each programmatic uncheck above; the stop
                    // action is sent even if the watcher was never started.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(BLUETOOTH_WATCHER_ACTIVE, false);
                    editor.apply();
                    BluetoothWatcherService.callWithAction(getApplicationContext(), BluetoothWatcherService.ACTION_STOP_BLUETOOTH_WATCHER_SERVICE);

                }
            }
        });
    }

    /**
     * The returned listener chooses its target at click time, so a subscription bought or tracks
     * added after onCreate take effect without rebuilding it.
     */
    private View.OnClickListener onClickActivity(final Class activityClass, final Boolean onlyForPremium) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Redirects only when all three hold: a gated row, no subscription, more than
                // three tracks. Example: backup with 4 tracks and no subscription opens
                // BillingActivity; with 3 tracks or a subscription it opens BackupActivity. For
                // ungated rows the check stops at onlyForPremium, so BillingManager and
                // TrackerService are not touched.
                Class targetActivity = (onlyForPremium && !BillingManager.getInstance().isSubscribed() && TrackerService.sharedInstance.tracks.size() > 3) ? BillingActivity.class : activityClass;

                Intent intent = new Intent(SettingsActivity.this, targetActivity);
                intent.putExtra(COMING_FROM_SETTINGS, true);
                SettingsActivity.this.startActivity(intent);

            }
        };
    }
}
