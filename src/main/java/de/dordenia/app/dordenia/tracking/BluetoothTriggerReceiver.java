/*
 * Starts or ends a track when Bluetooth events come from the car stored on this phone, using
 * TrackerService's shared instance throughout. onReceive builds a Car from the broadcast device,
 * fetches the stored car asynchronously and compares the two. A connection or discovery hit starts
 * tracking, either at once or after 6 seconds when the "delete_tracks" preference is on. A
 * disconnect ends the track. doAManualCheck starts a Bluetooth discovery whose ACTION_FOUND
 * results come back through onReceive, and the adapter it keeps in a static field lets onReceive
 * cancel that discovery once the car is seen.
 */
package de.dordenia.app.dordenia.tracking;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import de.dordenia.app.dordenia.models.Car;
import de.dordenia.app.dordenia.util.BillingManager;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothTriggerReceiver extends BroadcastReceiver {
    /**
     * Set only by doAManualCheck. While it is null, an ACTION_FOUND broadcast cannot cancel a
     * discovery.
     */
    private static BluetoothAdapter discoveryBtAdapter;
    /**
     * Set when a connection event arrives while a track is already running, and cleared when a new
     * track is started. While it is true, a disconnect does not end the track. It is an instance
     * field, so it only carries over between broadcasts handled by the same receiver object.
     */
    private boolean recoveredConnection;

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // This uses TrackerService's context, so setContext must have run before any broadcast
        // arrives. On API levels below 31 this check never returns early.
        if (ActivityCompat.checkSelfPermission(TrackerService.sharedInstance.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return;
        }

        // Every action handled here is expected to carry EXTRA_DEVICE, because device is used
        // without a check.
        final Car receivedCar = new Car(device.getName(), device.getAddress(), 0);

        StorageHelper.sharedInstance.fetchCar(new Callbackable<Car>() {
            @Override
            public void callback(Car result) {
                // Broadcasts from any device other than the stored car have no effect. A null
                // result also compares unequal under the equals contract.
                Boolean carIsLinkedToThisPhone = receivedCar.equals(result);

                if (carIsLinkedToThisPhone) {
                    // The cases that break go on to the start logic below. A disconnect or any
                    // other action returns from the callback.
                    switch (action) {
                        // A new connection goes straight to the start logic below.
                        case BluetoothDevice.ACTION_ACL_CONNECTED:
                            break;
                        case BluetoothDevice.ACTION_FOUND:
                            if (ActivityCompat.checkSelfPermission(TrackerService.sharedInstance.context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                                return;
                            }

                            // The scan that found the car is stopped. The break then starts
                            // tracking exactly as for a connection.
                            if (discoveryBtAdapter != null && discoveryBtAdapter.isDiscovering()) {
                                discoveryBtAdapter.cancelDiscovery();
                            }

                            break;
                        case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                            // When recoveredConnection is false, the track ends and
                            // activeConnection is cleared. Clearing it also stops a delayed start
                            // whose timer is still waiting from calling startTrack.
                            if (!recoveredConnection) {
                                TrackerService.sharedInstance.endTrack(null);
                                TrackerService.sharedInstance.activeConnection = false;
                            }
                            return;
                        default:
                            return;
                    }

                    /* In case the 'recoveredConnection' is true the App just recovered
                        from a false drop. */
                    if (TrackerService.sharedInstance.isTracking()) {

                        /* In case we are already tracking the connection was just
                            recently lost or we already detected a false drop. */
                        recoveredConnection = true;
                        TrackerService.sharedInstance.activeConnection = true;
                    } else {
                        // Set before the delay so that the timer's check below sees true, unless a
                        // disconnect clears it first.
                        TrackerService.sharedInstance.activeConnection = true;
                        SharedPreferences sharedPreferences = context.getSharedPreferences("MoneyPenny", Context.MODE_PRIVATE);
                        boolean autoDeleteEnabled = sharedPreferences.getBoolean("delete_tracks", false);

                        // For example, with delete_tracks on, a connect followed by a disconnect 4
                        // seconds later leaves activeConnection false when the timer fires at 6
                        // seconds, so no track is started.
                        if (autoDeleteEnabled) {
                            // Safe Mode: Start tracking with a 6-second delay
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The timer holds only this task, so its thread is ended here.
                                    timer.cancel();
                                    // Start tracking if the Bluetooth connection is still active
                                    if (TrackerService.sharedInstance.activeConnection) {
                                        TrackerService.sharedInstance.startTrack(context);
                                    }
                                }
                            }, 6000); // Delay in milliseconds
                        } else {
                            // Regular Mode: Start tracking immediately
                            if (TrackerService.sharedInstance.activeConnection) {
                                TrackerService.sharedInstance.startTrack(context);
                            }
                        }

                        // Cleared for the new track, so that its disconnect ends it again.
                        recoveredConnection = false;
                    }
                }
            }
        });

    }

    /**
     * Users without a subscription get no discovery once more than three tracks are listed, so for
     * them tracking starts only from broadcasts the receiver gets without a scan.
     */
    public static void doAManualCheck() {
        if (!BillingManager.getInstance().isSubscribed() && TrackerService.sharedInstance.tracks.size() > 3) {
            return;
        }

        // Kept static so that onReceive can cancel this discovery when the car shows up.
        discoveryBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (discoveryBtAdapter != null) {
            if (ActivityCompat.checkSelfPermission(TrackerService.sharedInstance.context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                return;
            }

            // Cancelling first makes each call begin a fresh scan. The watcher service calls this
            // every 10 seconds.
            if (discoveryBtAdapter.isDiscovering()) {
                discoveryBtAdapter.cancelDiscovery();
            }

            discoveryBtAdapter.startDiscovery();
        }
    }
}
