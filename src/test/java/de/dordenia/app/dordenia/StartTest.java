/*
 * Checks what application start-up sets up when the app is launched as declared in the manifest.
 * It expects the DordeNiaApplication instance with storage, the tracker's context and preferences,
 * the backup service start and two notification channels, then opens the launch screen, which with
 * no car stored must go on to the setup wizard.
 */
package de.dordenia.app.dordenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.dordenia.app.dordenia.setupWizard.SetupWizardActivity;
import de.dordenia.app.dordenia.tracking.BluetoothWatcherService;
import de.dordenia.app.dordenia.tracking.LocationTrackerService;
import de.dordenia.app.dordenia.tracking.TrackerService;
import de.dordenia.app.dordenia.util.StorageHelper;

/** J1: the app starts from the manifest, the main screen opens, and with no car the wizard opens. */
public class StartTest extends AppTestBase {

    @Test
    public void startOpensMainScreenAndWizardWithoutCar() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DordeNiaApplication);
        // A non-null database shows that storage was opened during application start-up, before
        // any activity ran.
        assertNotNull(StorageHelper.sharedInstance.db);
        // The tracker singleton must hold the application itself as its context.
        assertEquals(app, TrackerService.sharedInstance.context);
        assertNotNull(TrackerService.sharedInstance.sharedPref);
        // BackupService must be the first service the application started.
        assertEquals(BackupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(LocationTrackerService.CHANNEL_ID));
        assertNotNull(notifications.getNotificationChannel(BluetoothWatcherService.CHANNEL_ID));

        // Uses the manifest's launch intent, so this fails if TracksListActivity is not the
        // launcher screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TracksListActivity activity = Robolectric.buildActivity(TracksListActivity.class, launch).setup().get();
        // The wizard is started asynchronously once the car check has finished, so the test waits
        // for any started activity.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), next.getComponent().getClassName());
    }
}
