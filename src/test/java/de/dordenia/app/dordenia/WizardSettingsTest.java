/*
 * Walks the setup wizard from the list screen to a stored car, and checks the settings screen's
 * switches and its link to the imprint. Each activity that another screen starts is taken from
 * that screen's shadow queue and built with Robolectric, so the tests pass through the same
 * screens a user would. Outcomes are read back through the stored car and the MoneyPenny
 * preferences, and services started for the Bluetooth watcher are read from the application
 * shadow.
 */
package de.dordenia.app.dordenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import de.dordenia.app.dordenia.models.Car;
import de.dordenia.app.dordenia.setupWizard.BTPeripheralListFragment;
import de.dordenia.app.dordenia.setupWizard.PersonalSettingsFragment;
import de.dordenia.app.dordenia.setupWizard.SetupWizardActivity;
import de.dordenia.app.dordenia.setupWizard.WelcomeFragment;
import de.dordenia.app.dordenia.tracking.BluetoothWatcherService;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.util.Collections;
import java.util.List;

/** J2 setup wizard, J14 settings switches, J18 imprint. */
public class WizardSettingsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The MoneyPenny preferences, read to check what each switch stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MoneyPenny", Context.MODE_PRIVATE);

    /**
     * Gives an empty Car while none is stored, so field checks work before the first save.
     */
    private static Car storedCar() {
        Car car = get(cb -> StorageHelper.sharedInstance.fetchCar(cb));
        return car == null ? new Car() : car;
    }

    /** Opens the launcher screen (it readies billing, which the later screens expect) and waits
     *  for the wizard it starts while no car is stored. */
    private static TracksListActivity mainScreen() {
        // With no car stored, the main screen opens the wizard, which this wait catches.
        TracksListActivity main = Robolectric.buildActivity(TracksListActivity.class).setup().get();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }

    /**
     * The first getNextStartedActivity drops the wizard the main screen opened, so the next one
     * read is the settings screen.
     */
    private static SettingsActivity settingsFromMainScreen() {
        TracksListActivity main = mainScreen();
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.tracks_list_settings_button).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * The wizard shows one step at a time, as the fragment in the content view.
     */
    private static Fragment step(SetupWizardActivity wizard) {
        return wizard.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Types a plate and a start reading and presses continue; refused entries leave the step in
     * place.
     */
    private static void type(SetupWizardActivity wizard, String plate, String km) {
        ((EditText) wizard.findViewById(R.id.personal_settings_license_plate_edit_text)).setText(plate);
        ((EditText) wizard.findViewById(R.id.personal_settings_start_km_edit_text)).setText(km);
        wizard.findViewById(R.id.personal_settings_continue_button).performClick();
        settle();
    }

    @Test
    public void wizardStoresPlateKmAndBondedDeviceThenOffersWatcher() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A bonded device set on the adapter's shadow, for the Bluetooth step to list.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Mein Auto");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        // The wizard is built from the intent the main screen started.
        Intent opened = shadowOf(mainScreen()).getNextStartedActivity();
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class, opened).setup().get();

        // The Bluetooth permissions are asked in one request; granting them asks for nothing more
        ShadowActivity.PermissionsRequest bluetooth = shadowOf(wizard).getLastRequestedPermission();
        // The wizard asks for three permissions in a single request.
        assertEquals(3, bluetooth.requestedPermissions.length);
        // new int[3] holds three zeros, and 0 is PERMISSION_GRANTED, so all three are granted.
        wizard.onRequestPermissionsResult(bluetooth.requestCode, bluetooth.requestedPermissions, new int[3]);
        // assertSame shows no further request followed the grant.
        assertSame(bluetooth, shadowOf(wizard).getLastRequestedPermission());

        // Welcome without permissions: "Zurück" stays, "Überspringen" moves on
        wizard.findViewById(R.id.welcome_continue_button).performClick();
        // Continuing without permissions shows a notice.
        android.app.AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Zurück", notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(step(wizard) instanceof WelcomeFragment);
        wizard.findViewById(R.id.welcome_continue_button).performClick();
        notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Überspringen", notice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button skips ahead to the personal settings step.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(step(wizard) instanceof PersonalSettingsFragment);

        // Refused entries keep the step and store nothing
        type(wizard, "", "100");
        type(wizard, "B-DN 42", "-3");
        type(wizard, "B-DN 42", "1.2.3");
        assertTrue(step(wizard) instanceof PersonalSettingsFragment);
        assertEquals("", storedCar().getLicensePlate());

        // A comma decimal is accepted, so 12,5 is stored as 12.5 km.
        type(wizard, "B-DN 42", "12,5");
        await(() -> step(wizard) instanceof BTPeripheralListFragment);
        assertEquals("B-DN 42", storedCar().getLicensePlate());
        assertEquals(12.5, storedCar().getStartKm(), 0.001);

        // Bluetooth step: the bonded device is listed; tapping it makes it the car
        settle();
        ListView list = wizard.findViewById(R.id.bt_peripherals_list_view);
        // Row 0 is the single bonded device, shown by its name.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Mein Auto", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Tapping the row stores that device's name and address on the car, keeping the plate and
        // reading.
        list.performItemClick(row, 0, 0);
        await(() -> "Mein Auto".equals(storedCar().getName()));
        Car car = storedCar();
        assertEquals("00:11:22:33:44:55", car.getAddress());
        assertEquals("B-DN 42", car.getLicensePlate());
        assertEquals(12.5, car.getStartKm(), 0.001);

        // Continue asks about the watcher; starting it stores the flag and closes the wizard
        wizard.findViewById(R.id.bt_peripherals_continue_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the watcher dialog stores the flag and finishes the wizard.
        settle();
        assertTrue(prefs.getBoolean("bluetooth_watcher_active", false));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void settingsSwitchesStoreTheirPreferences() {
        SettingsActivity settings = settingsFromMainScreen();
        // The delayed start checkbox writes the key delete_tracks, as the keys array pairs them.
        int[] boxes = {R.id.settings_censore_private_tracks_checkbox,
                R.id.settings_censore_polyline_checkbox, R.id.settings_delayed_start_track_checkbox};
        String[] keys = {"censore_private_tracks", "censore_polyline", "delete_tracks"};
        for (int i = 0; i < boxes.length; i++) {
            // Each box starts unticked, so one click must store true.
            settings.findViewById(boxes[i]).performClick();
            assertTrue(keys[i], prefs.getBoolean(keys[i], false));
        }

        // Cancelling the watcher's dialog unticks it again
        CheckBox watcher = settings.findViewById(R.id.settings_bluetooth_watcher_checkbox);
        // Ticking the watcher box opens a dialog; its negative button unticks the box again.
        watcher.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(watcher.isChecked());

        // The watcher is stored and started only after the dialog's start button
        settings.findViewById(R.id.settings_bluetooth_watcher_checkbox).performClick();
        // Ticking only opens the dialog; nothing is stored yet.
        assertFalse(prefs.getBoolean("bluetooth_watcher_active", false));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(prefs.getBoolean("bluetooth_watcher_active", false));
        // The start button starts the watcher with its start action.
        assertEquals("start_bluetooth_watcher_service", lastService().getAction());

        // Switching it off stores false and stops it without a dialog
        settings.findViewById(R.id.settings_bluetooth_watcher_checkbox).performClick();
        // Unticking stores false and sends the stop action without a dialog.
        assertFalse(prefs.getBoolean("bluetooth_watcher_active", true));
        assertEquals("stop_bluetooth_watcher_service", lastService().getAction());
    }

    private Intent lastService() {
        // The last started service must be the watcher.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent last = started.get(started.size() - 1);
        assertEquals(BluetoothWatcherService.class.getName(), last.getComponent().getClassName());
        return last;
    }

    @Test
    public void imprintOpensFromSettingsAndShowsText() {
        SettingsActivity settings = settingsFromMainScreen();
        // The imprint button opens ImpressumActivity.
        settings.findViewById(R.id.settings_impressum_button).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ImpressumActivity.class.getName(), intent.getComponent().getClassName());

        ImpressumActivity imprint = Robolectric.buildActivity(ImpressumActivity.class, intent).setup().get();
        TextView text = imprint.findViewById(R.id.impressum_text_view);
        // The imprint screen shows the impressum string resource in full.
        assertEquals(imprint.getString(R.string.impressum), text.getText().toString());
        assertTrue(text.getText().toString().contains("§ 5 TMG"));
    }
}
