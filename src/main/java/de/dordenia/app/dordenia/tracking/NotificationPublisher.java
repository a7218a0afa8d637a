/*
 * Posts a reminder with the current number of unchecked tracks when the daily alarm set by
 * TrackerService.scheduleNotifications fires. The count is read asynchronously from StorageHelper.
 * On API 26 and later the notification channel is created first. Tapping the notification opens
 * UncheckedTracksListActivity together with its parent stack.
 */
package de.dordenia.app.dordenia.tracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import de.dordenia.app.dordenia.R;
import de.dordenia.app.dordenia.UncheckedTracksListActivity;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

public class NotificationPublisher extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The notification is built inside the callback, so it shows the count at delivery time
        // rather than the count when the alarm was scheduled.
        StorageHelper.sharedInstance.getUncheckedTracksCount(new Callbackable<Integer>() {
            @Override
            public void callback(Integer result) {
                String channelId = "dordenia_unchecked_tracks";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel with an id that already exists does not add a second
                    // channel, so this can safely repeat on every alarm. On older versions the id
                    // is still passed to the builder.
                    channelId = createNotificationChannel(context, "dordenia_unchecked_tracks", context.getString(R.string.unchecked_tracks_channel));
                }

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

                final Intent notificationIntent = new Intent(context, UncheckedTracksListActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntentWithParentStack(notificationIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent for every
                // reminder.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                builder.setContentTitle(context.getString(R.string.unchecked_tracks));
                // For example, a result of 3 gives "Sie haben 3 ungeprüfte Fahrten in der DordeNia
                // App."
                builder.setContentText("Sie haben " + result + " ungeprüfte Fahrten in der DordeNia App.");
                builder.setSmallIcon(R.drawable.app_icon_white);
                builder.setContentIntent(resultPendingIntent);

                final Notification n = builder.build();

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 2 replaces the previous reminder instead of stacking a new one.
                notificationManager.notify(2, n);
            }
        });

    }

    private String createNotificationChannel(Context context, String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        chan.setLightColor(context.getResources().getColor(R.color.colorPrimary));
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }
}
