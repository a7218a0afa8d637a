/*
 * Runs a foreground service that calls BluetoothTriggerReceiver.doAManualCheck every 10 seconds on
 * a Handler, so the car can be found by discovery even when no connection broadcast arrives.
 * callWithAction sends the start or stop action, and onStartCommand dispatches it. Start shows the
 * notification and begins the repeating check. Stop removes the check and ends the service.
 */
package de.dordenia.app.dordenia.tracking;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import de.dordenia.app.dordenia.R;
import de.dordenia.app.dordenia.TracksListActivity;

public class BluetoothWatcherService extends Service {

    /**
     * These action strings are sent by callWithAction and matched in onStartCommand.
     */
    public static final String ACTION_START_BLUETOOTH_WATCHER_SERVICE = "start_bluetooth_watcher_service";
    public static final String ACTION_STOP_BLUETOOTH_WATCHER_SERVICE = "stop_bluetooth_watcher_service";
    /**
     * Id of the notification channel used by this service. The channel is not created in this
     * service.
     */
    public static final String CHANNEL_ID = "dordenia_bluetooth_watcher";

    /**
     * Kept as a field so that stop and restart can remove exactly this runnable from the handler's
     * queue.
     */
    private Runnable runnableCode;
    private Handler handler;

    public BluetoothWatcherService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // Any other action leaves the service as it is.
            switch (action) {
                case ACTION_START_BLUETOOTH_WATCHER_SERVICE:
                    startWatcherForegroundService();
                    break;
                case ACTION_STOP_BLUETOOTH_WATCHER_SERVICE:
                    stopForegroundService();
                    break;
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. That restart
        // may deliver a null intent, which the check above passes over.
        return START_STICKY;
    }

    private void stopForegroundService()
    {
        if (handler != null) {
            handler.removeCallbacks(runnableCode);
        }

        stopForeground(true);
        stopSelf();
    }

    private void startWatcherForegroundService() {
        Intent resultIntent = new Intent(this, TracksListActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        mNotifyBuilder.setContentTitle("DordeNia Bluetooth Überwachung aktiv");
        mNotifyBuilder.setContentText("DordeNia prüft regelmäßig ob Sie sich in Ihrem Fahrzeug befinden.");
        mNotifyBuilder.setSmallIcon(R.drawable.bluetooth_watcher_icon);
        mNotifyBuilder.setContentIntent(resultPendingIntent);
        // Id 3 keeps this notification apart from the location service's id 1 and the
        // unchecked-tracks reminder's id 2.
        startForeground(3, mNotifyBuilder.build());

        // A repeated start replaces the running check instead of adding a second one.
        if (handler != null) {
            handler.removeCallbacks(runnableCode);
        }
        // new Handler() binds to the looper of the calling thread, which is the main thread in
        // onStartCommand.
        handler = new Handler();
        runnableCode = new Runnable() {
            @Override
            public void run() {
                BluetoothTriggerReceiver.doAManualCheck();

                // Reposting itself makes the check repeat every 10 seconds until removeCallbacks
                // runs in stop or restart.
                handler.postDelayed(this, 10000);
            }
        };
        // Posted without a delay, so the first check runs right away.
        handler.post(runnableCode);
    }

    /**
     * On API 26+ the service must call startForeground soon after a foreground start. Only the
     * start action does so, so only it is sent as a foreground start.
     */
    public static void callWithAction(Context context, String action) {

        Intent intent = new Intent(context, BluetoothWatcherService.class);
        intent.setAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ACTION_START_BLUETOOTH_WATCHER_SERVICE.equals(action)) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
