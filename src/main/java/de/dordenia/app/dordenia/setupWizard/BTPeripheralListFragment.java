package de.dordenia.app.dordenia.setupWizard;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import de.dordenia.app.dordenia.R;
import de.dordenia.app.dordenia.SettingsActivity;
import de.dordenia.app.dordenia.models.Car;
import de.dordenia.app.dordenia.tracking.BluetoothTriggerReceiver;
import de.dordenia.app.dordenia.tracking.BluetoothWatcherService;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * In this Fragment the user will be asked to choose his car by its Bluetooth connection he is
 * most likely to use. Further he can agree to make the app active and trigger a automatic check,
 * if there is any Bluetooth connection, which could be the car, or not.
 */
public class BTPeripheralListFragment extends Fragment {

    private BTPeripheralListAdapter btPeripheralListAdapter;
    private ListView btPeripheralListView;
    private Button continueButton;
    private SharedPreferences sharedPref;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.fragment_btperipheral_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupPeripheralListView();
        setupContinueButton();

        // Only read by the watcher dialog's start button, which cannot run before this assignment.
        sharedPref = getActivity().getSharedPreferences(
                "MoneyPenny", Context.MODE_PRIVATE);
    }

    /**
     * Initializes the control element to continue the user flow including:
     * - Showing a dialog that asks the user to activate the Bluetooth watcher.
     * - After the user agrees, the service will get active and is ready to work in the background.
     */
    private void setupContinueButton() {
        // Called from onViewCreated, where getView() already returns the inflated layout.
        continueButton = Objects.requireNonNull(getView())
                .findViewById(R.id.bt_peripherals_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = getActivity().getIntent();
                // The manual check runs only in the first-time wizard. The extra defaults to false
                // when absent.
                Boolean comingFromSettings = intent.getBooleanExtra(SettingsActivity.COMING_FROM_SETTINGS,
                        false);
                if (!comingFromSettings) {
                    BluetoothTriggerReceiver.doAManualCheck();
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.active_bluetooth_watcher).setMessage("Hierbei wird ein " +
                        "Prozess gestartet der aktiv Ihre Bluetooth Verbindung regelmäßig überprüft. "
                        + getString(R.string.bluetooth_watcher_description))
                        .setPositiveButton(R.string.start,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The flag is stored before the service is started. Both
                                        // dialog buttons finish the activity.
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putBoolean("bluetooth_watcher_active", true);
                                        editor.apply();
                                        BluetoothWatcherService.callWithAction(
                                                getActivity().getApplicationContext(),
                                                BluetoothWatcherService.ACTION_START_BLUETOOTH_WATCHER_SERVICE);
                                        dialog.dismiss();
                                        getActivity().finish();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                        getActivity().finish();
                                    }
                                }).show();
            }
        });
    }

    /**
     * Sets up the ListView with all Bluetooth devices that are available by bonding. Picking an
     * entry stores it as the car. After its creation it will check, if a car is already stored,
     * if so it's added to the list and displayed as selected.
     */
    private void setupPeripheralListView() {
        btPeripheralListView = Objects.requireNonNull(getView())
                .findViewById(R.id.bt_peripherals_list_view);

        btPeripheralListAdapter = new BTPeripheralListAdapter(getActivity());
        btPeripheralListView.setAdapter(btPeripheralListAdapter);
        btPeripheralListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final Car pickedCarBluetoothDevice = btPeripheralListAdapter.getItem(position);

                // Null means the placeholder row was tapped while no device is listed.
                if (pickedCarBluetoothDevice == null) {
                    return;
                }

                // Carries start km and license plate over from the stored car, so picking a device
                // only replaces the Bluetooth identity before saving.
                StorageHelper.sharedInstance.fetchCar(new Callbackable<Car>() {
                    @Override
                    public void callback(Car result) {
                        if (result != null) {
                            pickedCarBluetoothDevice.setStartKm(result.getStartKm());
                            pickedCarBluetoothDevice.setLicensePlate(result.getLicensePlate());
                        }
                        StorageHelper.sharedInstance.createOrUpdateCar(pickedCarBluetoothDevice, null);
                    }
                });

                // The highlight and button change at once, without waiting for the save.
                btPeripheralListAdapter.setCurrentlySelectedItemPosition(position);
                continueButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                continueButton.setTextColor(getResources().getColor(android.R.color.white));
            }
        });

        // Called from onViewCreated on the UI thread, so this runs immediately rather than being
        // queued.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btPeripheralListAdapter.addCarBluetoothDevices(getBondedCarBluetoothDevices());
            }
        });

        // A previously stored car is added and preselected. The adapter skips it if an equal entry
        // is already listed or it has no address.
        StorageHelper.sharedInstance.fetchCar(new Callbackable<Car>() {
            @Override
            public void callback(final Car result) {
                if (result == null) {
                    return;
                }
                // Adapter and button are touched only on the UI thread, whatever thread delivers
                // the callback.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A stored car with an empty name is neither listed nor preselected.
                        if (!result.getName().isEmpty()) {
                            btPeripheralListAdapter.addCarBluetoothDevice(result);
                            btPeripheralListAdapter.setCurrentlySelectedItem(result);

                            continueButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                            continueButton.setTextColor(getResources().getColor(android.R.color.white));
                        }
                    }
                });
            }
        });
    }

    /**
     * Gets all bonded BluetoothDevices on the smartphone and pool it into a new List.
     *
     * @return A new list that contains a Car object for each bonded BluetoothDevice.
     */
    public List<Car> getBondedCarBluetoothDevices() {
        // Stays empty when the device has no Bluetooth adapter, or on Android 12 and later when
        // BLUETOOTH_CONNECT is not granted.
        List<Car> carBluetoothDevices = new ArrayList<>();

        // get the default global BluetoothAdapter to work with
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {

            // BLUETOOTH_CONNECT is a runtime permission only from Android 12 on
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Returns before getBondedDevices is called, so nothing is read without the
                // permission.
                return carBluetoothDevices;
            }

            for (BluetoothDevice btd : bluetoothAdapter.getBondedDevices()) {
                // One entry per bonded device, in the order the bonded set yields them.
                carBluetoothDevices.add(new Car(btd.getName(), btd.getAddress(), 0));
            }
        }

        return carBluetoothDevices;
    }

    /**
     * Adds the given car to the list adapter on the UI thread.
     *
     * @param car the car to be added to the list.
     */
    public void onCarBluetoothFound(final Car car) {
        // May be called off the UI thread, since the adapter is changed only on it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btPeripheralListAdapter.addCarBluetoothDevice(car);
            }
        });
    }
}
