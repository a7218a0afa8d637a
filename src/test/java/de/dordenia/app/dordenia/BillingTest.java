/*
 * Drives the subscription feature through real activities under Robolectric: the billing screen
 * opened from settings, the gates that send unpaid users to billing, and the purchase signature
 * check. Payment state is set by writing a SKU key into the "MoneyPenny" preferences and then
 * making the screens reload. The `seed` and `next` helpers come from ExportBackupTest, so track
 * rows and started activities are produced the same way in both tests.
 */
package de.dordenia.app.dordenia;

import static de.dordenia.app.dordenia.ExportBackupTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.dordenia.app.dordenia.tracking.TrackerService;
import de.dordenia.app.dordenia.util.BillingManager;
import de.dordenia.app.dordenia.util.Security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;

/** J17 subscriptions: the billing screen, the unpaid gates, and the purchase signature rule. */
public class BillingTest extends AppTestBase {

    @Test
    public void billingScreenFromSettingsShowsBothSubscriptions() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_subscriptions_button).performClick();
        // `next` settles the looper first, so the activity started by the click handler has
        // already been recorded.
        Intent intent = next(settings);
        assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        String subscribe = billing.getString(R.string.subscribe);
        assertEquals(View.VISIBLE, billing.findViewById(R.id.billing_monthly_sku_view).getVisibility());
        assertEquals(View.VISIBLE, billing.findViewById(R.id.billing_yearly_sku_view).getVisibility());
        assertEquals(subscribe, text(billing.findViewById(R.id.billing_monthly_subscribed_view)));
        assertEquals(subscribe, text(billing.findViewById(R.id.billing_yearly_subscribed_view)));

        // A purchase update reaches the screen: subscribed, it says so.
        billing.getSharedPreferences("MoneyPenny", 0).edit().putLong(BillingManager.SKU_PREMIUM_YEARLY, Long.MAX_VALUE).commit();
        // The result code is a cancel and the purchase list is null, yet the header still changes,
        // because the screen re-reads the stored state on any update.
        BillingManager.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        assertEquals(billing.getString(R.string.you_are_subscribed_already), text(billing.findViewById(R.id.billing_subscriptions_header)));
    }

    /**
     * Fails with ClassCastException if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Start button, PDF export, backup and watcher: each opens its target, or billing when gated. */
    private static void assertGates(TracksListActivity main, boolean toBilling) {
        // When nothing is gated, the start button begins tracking without opening an activity, so
        // `started` may be null.
        main.findViewById(R.id.tracks_list_start_manually_button).performClick();
        Intent started = next(main);
        // Checks in both directions: billing opens exactly when gated, and no billing screen opens
        // otherwise.
        assertEquals(toBilling, started != null && BillingActivity.class.getName().equals(started.getComponent().getClassName()));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_pdf_export_button).performClick();
        assertEquals((toBilling ? BillingActivity.class : PdfExportActivity.class).getName(), next(settings).getComponent().getClassName());
        settings.findViewById(R.id.settings_backup_button).performClick();
        assertEquals((toBilling ? BillingActivity.class : BackupActivity.class).getName(), next(settings).getComponent().getClassName());
        // Keeps the dialog shown before the watcher click, so a newly shown one can be told apart
        // from it.
        Dialog before = ShadowDialog.getLatestDialog();
        CheckBox watcher = settings.findViewById(R.id.settings_bluetooth_watcher_checkbox);
        watcher.performClick();
        Intent billing = next(settings);
        if (toBilling) {
            assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
            // When gated, the checkbox click is undone and the box stays unticked.
            assertFalse(watcher.isChecked());
        } else {
            assertNull(billing);
            // When paid, the watcher click shows a new dialog instead of starting an activity.
            assertNotSame(before, ShadowDialog.getLatestDialog());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    private static void refresh(ActivityController<TracksListActivity> main) {
        // Pausing and resuming makes the main screen reload its rows and payment state; `idleFor`
        // then runs delayed main-looper tasks, and `settle` lets background callbacks finish.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
    }

    @Test
    public void unpaidGatesOpenBillingBeyondThreeRows() {
        // Two tracks 12 h apart from noon, e.g. 12:xx and 00:xx today, fall on one date, so the
        // list holds one header plus two tracks, which gives three rows.
        ExportBackupTest.seed(2);
        ActivityController<TracksListActivity> controller = Robolectric.buildActivity(TracksListActivity.class).setup();
        TracksListActivity main = controller.get();
        await(() -> TrackerService.sharedInstance.tracks.size() == 3);

        // Date header and two tracks: everything runs; the start button starts a third track.
        assertGates(main, false);
        assertTrue(TrackerService.sharedInstance.isTracking());

        // The track started by the button becomes a fourth row, which is past the free limit, so
        // every gate now leads to billing while tracking goes on.
        refresh(controller);
        await(() -> TrackerService.sharedInstance.tracks.size() == 4);
        assertGates(main, true);
        assertTrue(TrackerService.sharedInstance.isTracking());

        // Once the purchase history has answered, the main screen warns and offers billing.
        BillingManager.getInstance().requestFinished = true;
        refresh(controller);
        assertEquals(View.VISIBLE, main.findViewById(R.id.subscription_warning).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the warning dialog is the path to billing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(BillingActivity.class.getName(), next(main).getComponent().getClassName());

        // Paid: everything runs again; the start button ends the running track.
        main.getSharedPreferences("MoneyPenny", 0).edit().putLong(BillingManager.SKU_PREMIUM_MONTHLY, Long.MAX_VALUE).commit();
        refresh(controller);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.subscription_warning).getVisibility());
        assertGates(main, false);
        // Stopping the track finishes asynchronously, so the test polls instead of asserting at
        // once.
        await(() -> !TrackerService.sharedInstance.isTracking());
    }

    @Test
    public void verifyPurchaseAcceptsOnlyRightSignature() throws Exception {
        // A fresh key pair makes a signature that only this public key can verify.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"premium_monthly\",\"purchaseTime\":1}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Only the purchaseTime digit contains a '1', so the data changes from 1 to 2 and the old
        // signature no longer matches.
        assertFalse(Security.verifyPurchase(key, data.replace('1', '2'), signature));
        // A 256-byte signature that was not made with the private key.
        assertFalse(Security.verifyPurchase(key, data, Base64.encodeToString(new byte[256], Base64.NO_WRAP)));
        assertFalse(Security.verifyPurchase("", data, signature));
        assertFalse(Security.verifyPurchase(key, "", signature));
        assertFalse(Security.verifyPurchase(key, data, ""));
        // The app's built-in key must not accept a signature made with this test's key.
        assertFalse(Security.verifyPurchase(Security.BASE_64_ENCODED_PUBLIC_KEY, data, signature));
    }
}
