/*
 * Exercises PDF export and database backup through their screens. The `PrintingWebView` shadow
 * captures the HTML that the app loads and prints fixed PDF bytes, so the tests can check the
 * logbook text and the saved file. Backup tests share the database file, import it back through
 * the file chooser or a VIEW intent, and run BackupService's hourly check and a Drive upload
 * against a local HTTP server process. `seed` writes a car and tracks, and `next` settles the
 * looper before reading the next started activity; BillingTest reuses both.
 */
package de.dordenia.app.dordenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import de.dordenia.app.dordenia.models.Car;
import de.dordenia.app.dordenia.models.Track;
import de.dordenia.app.dordenia.util.BackupHelper;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** J15 PDF export and J16 backup, from their screens. */
public class ExportBackupTest extends AppTestBase {

    /**
     * These are the only bytes the print adapter writes, so matching them proves that the saved
     * file came from the print path.
     */
    static final byte[] PDF = "%PDF-1.4 laid out".getBytes();

    /** Robolectric's WebView renders nothing: remember the one PdfHelper loads and print fixed bytes. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        /**
         * Static because each WebView has its own shadow; callers reset it to null before a click
         * so they can wait for the next load.
         */
        static PrintingWebView last;
        @RealObject WebView webView;

        @Implementation
        protected void loadData(String data, String mimeType, String encoding) {
            super.loadData(data, mimeType, encoding);
            last = this;
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes old, PrintAttributes attrs, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                    // Reports the layout as finished and changed at once, so the print flow goes
                    // straight on to `onWrite`.
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor fd, CancellationSignal signal, WriteResultCallback callback) {
                    try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
                        out.write(PDF);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // Reports the requested page ranges as written, whatever they were.
                    callback.onWriteFinished(pages);
                }
            };
        }
    }

    /** A car "B-DN 42" and count tracks 12 h apart from today noon: private 2 km, business 3 km by turns. */
    static void seed(int count) {
        // Storage calls run asynchronously; `done` counts one callback for the car and one per
        // track, and the method waits for count + 1. For example, seed(3) gives private 2000 m at
        // 12:xx today, business 3000 m at 00:xx, and private 2000 m at 12:xx yesterday.
        Car car = new Car("Golf", "00:11:22:33:44:55", 1000);
        car.setLicensePlate("B-DN 42");
        int[] done = {0};
        StorageHelper.sharedInstance.createOrUpdateCar(car, c -> done[0]++);
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        for (int i = 0; i < count; i++) {
            Track track = new Track();
            track.setStartTime(new java.util.Date(noon.getTimeInMillis() - i * 43200000L));
            track.setDuration(600000);
            track.setDistance(i % 2 == 0 ? 2000 : 3000);
            track.setType(i % 2 == 0 ? "private" : "business");
            track.setReason("Kunde");
            track.setChecked(true);
            StorageHelper.sharedInstance.insertTrack(track, t -> done[0]++);
        }
        await(() -> done[0] == count + 1);
    }

    static Intent next(Activity activity) {
        // Settling first lets activity starts posted by click handlers or callbacks be recorded;
        // the result is null if nothing was started.
        settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String exportHtml(PdfExportActivity activity, int button) {
        PrintingWebView.last = null;
        activity.findViewById(button).performClick();
        await(() -> PrintingWebView.last != null);
        // The app passes the page to `loadData` as Base64, so it is decoded back to HTML.
        return new String(Base64.decode(PrintingWebView.last.getLastLoadData().data, Base64.DEFAULT));
    }

    private static int count(String text, String part) {
        // The limit of -1 keeps trailing empty pieces, so a match at the very end still counts;
        // for example "x<tr class=" splits into two pieces, which gives one match.
        return text.split(part, -1).length - 1;
    }

    @Test
    @Config(shadows = PrintingWebView.class)
    public void pdfExportFromSettingsBuildsLogbookAndOpensPdf() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fourteen tracks span 6.5 days, with seven private and seven business; the first fetched
        // track is then changed to 2500 m, which creates a second version of it.
        seed(14);
        Track[] changed = new Track[1];
        StorageHelper.sharedInstance.fetchLatestTracks(tracks -> changed[0] = tracks.get(0), null);
        await(() -> changed[0] != null);
        changed[0].setDistance(2500);
        StorageHelper.sharedInstance.updateTrack(changed[0], t -> changed[0] = null, false);
        await(() -> changed[0] == null);
        // The paid SKU keeps PDF export from being gated, and the permission lets the export write
        // its file.
        app.getSharedPreferences("MoneyPenny", 0).edit().putLong("premium_monthly", Long.MAX_VALUE).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Robolectric.buildActivity(TracksListActivity.class).setup();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_pdf_export_button).performClick();
        Intent intent = next(settings);
        assertEquals(PdfExportActivity.class.getName(), intent.getComponent().getClassName());
        PdfExportActivity export = Robolectric.buildActivity(PdfExportActivity.class, intent).setup().get();
        // From ten days ago to today covers all fourteen tracks.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -10);
        Calendar to = Calendar.getInstance();
        ((DatePicker) export.findViewById(R.id.pdf_export_start_date_picker)).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        ((DatePicker) export.findViewById(R.id.pdf_export_end_date_picker)).updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));

        String html = exportHtml(export, R.id.pdf_export_without_history_button);
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        assertTrue(html.contains("<b>Für: </b>B-DN 42"));
        assertTrue(html.contains("Von: </b>" + day.format(from.getTime()) + " 00:00"));
        assertTrue(html.contains("Bis: </b>" + day.format(to.getTime()) + " 23:59"));
        // Latest versions only: 6 x 2 km + 2.5 km private (the changed track), 7 x 3 km business.
        assertTrue(html, html.contains("Privat: 14 km<br/>Geschäftlich: 21 km<br/>Arbeit: 0 km"));
        String[] pages = html.split("<div class=\"page\">");
        // The split gives the cover before the first page div plus two logbook pages: 13 rows and
        // then 1 row, for 14 tracks with each listed once.
        assertEquals(3, pages.length);
        assertEquals(13, count(pages[1], "<tr class="));
        assertEquals(1, count(pages[2], "<tr class="));
        assertTrue(pages[0].contains("Seite 1/3"));
        assertTrue(pages[2].contains("Seite 3/3"));
        assertFalse(html.contains("Geändert"));

        html = exportHtml(export, R.id.pdf_export_with_history_button);
        // With history, the older version of the changed track is added: 14 + 1 = 15 rows, and
        // exactly one of them is marked as changed.
        assertEquals(15, count(html, "<tr class="));
        assertTrue(html.contains("<th>Geändert</th>"));
        assertEquals(1, count(html, "-> Geändert"));

        // The page-load callback prints the PDF into the documents folder and views it.
        PrintingWebView.last.getWebViewClient().onPageFinished(PrintingWebView.last.webView, null);
        intent = next(export);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals("de.dordenia.app.dordenia.provider", intent.getData().getAuthority());
        // The file provider URI's last segment names the file inside the app's external documents
        // folder.
        File pdf = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), intent.getData().getLastPathSegment());
        assertTrue(pdf.getName().endsWith("_dordenia_pdf_export.pdf"));
        assertEquals(new String(PDF), new String(Files.readAllBytes(pdf.toPath())));
    }

    @Test
    @Config(shadows = PrintingWebView.class)
    public void pdfExportWithoutStoredCarBuildsCoverPage() {
        // Nothing is seeded, so there is no car and no track, and the cover page is the only page.
        PdfExportActivity export = Robolectric.buildActivity(PdfExportActivity.class).setup().get();
        String html = exportHtml(export, R.id.pdf_export_without_history_button);
        assertTrue(html, html.contains("<b>Für: </b><br/>") && html.contains("Seite 1/1"));
    }

    /** All track rows, read through the app's (possibly reopened) database. */
    private static int trackRows() {
        List<Track> tracks = get(cb -> StorageHelper.sharedInstance.fetchTracks(cb, null));
        return tracks.size();
    }

    private static int rows(File db, String table) {
        // Opens the file read-only, outside the app's storage layer, so the count reflects the
        // file itself.
        SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor c = sqlite.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            sqlite.close();
        }
    }

    private static void deleteAllTracks() {
        StorageHelper.sharedInstance.deleteAllTracks();
        // The delete call has no callback, so the row count is polled until it reaches zero.
        await(() -> trackRows() == 0);
    }

    @Test
    public void backupExportSharesDatabaseAndImportRestoresIt() throws Exception {
        seed(3);
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        backup.findViewById(R.id.backup_export_button).performClick();
        Intent chooser = next(backup);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        File copy = new File(file.getPath());
        // seed(3) stored three tracks and one car, and the shared copy must contain them all.
        assertEquals(3, rows(copy, "Track"));
        assertEquals(1, rows(copy, "Car"));

        // Import through the file chooser's result
        deleteAllTracks();
        backup.findViewById(R.id.backup_import_button).performClick();
        Intent pick = shadowOf(backup).getNextStartedActivityForResult().intent;
        // Feeds the chooser's result back with the exported file's URI; the import must bring back
        // all three tracks.
        shadowOf(backup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(3, trackRows());

        // Import of a file opened with the app
        deleteAllTracks();
        // An activity opened with a VIEW intent on a backup file imports it on start.
        Robolectric.buildActivity(BackupActivity.class, new Intent(Intent.ACTION_VIEW, file)).setup();
        assertEquals(3, trackRows());
    }

    @Test
    public void backupServiceChecksOnceWeeklyBackupIsTurnedOnLater() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MoneyPenny", 0);
        BackupService service = Robolectric.buildService(BackupService.class).create().get();
        int[] uploads = {0};
        // The helper is replaced so the test counts upload calls without any network.
        ReflectionHelpers.setField(service, "backupHelper", new BackupHelper(service) {
            @Override
            public void autoBackupToDrive(Context context, Callbackable<Void> callback) {
                uploads[0]++;
            }
        });
        // The first check runs while weekly backup is still off, so it must not upload.
        shadowOf(Looper.getMainLooper()).idle();
        prefs.edit().putBoolean(BackupService.WEEKLY_BACKUP_ACTIVATED_KEY, true).commit();
        // One hour on, the next check sees the setting and uploads exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(1, uploads[0]);
    }

    @Test
    public void driveBackupUploadsDatabaseAndFailedSignInUnticksWeekly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("MoneyPenny", 0);
        seed(2);
        File storage = Files.createTempDirectory("drive").toFile();
        // Starts a local HTTP server in a separate JVM with port 0; its first output line is the
        // port it chose, read below, and it stores uploaded files in `storage`.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StubServer.java", "0", storage.getPath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                    .setRootUrl("http://127.0.0.1:" + port + "/").build();
            // BackupService's next hourly check leaves a backup of two days ago alone; an upload it
            // started would run before the helper's below (AsyncTasks run one after another).
            long twoDaysAgo = System.currentTimeMillis() - 172800000L;
            prefs.edit().putBoolean(BackupService.WEEKLY_BACKUP_ACTIVATED_KEY, true).putLong(BackupService.LAST_BACKUP_TIME_KEY, twoDaysAgo).commit();
            BackupService service = Robolectric.buildService(BackupService.class).create().get();
            ReflectionHelpers.<BackupHelper>getField(service, "backupHelper").setDriveService(drive);
            // Runs the service's hourly check; the setting is then removed so that no further
            // check uploads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
            prefs.edit().remove(BackupService.WEEKLY_BACKUP_ACTIVATED_KEY).commit();
            BackupHelper helper = new BackupHelper(app);
            helper.setDriveService(drive);
            boolean[] uploaded = {false};
            helper.autoBackupToDrive(app, result -> uploaded[0] = true);
            await(() -> uploaded[0]);
            // The server holds exactly one file: the helper's upload, with the same size as the
            // local copy in `backup/` and the two seeded tracks.
            File[] files = storage.listFiles();
            assertEquals(1, files.length);
            File local = new File(app.getExternalFilesDir(null), "backup/" + files[0].getName());
            assertEquals(local.length(), files[0].length());
            assertEquals(2, rows(files[0], "Track"));
            // Neither the service's check nor the direct upload changed the stored last-backup
            // time.
            assertEquals(twoDaysAgo, prefs.getLong(BackupService.LAST_BACKUP_TIME_KEY, 0));
        } finally {
            server.destroy();
        }

        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        CheckBox weekly = backup.findViewById(R.id.backup_weekly_backup_checkbox);
        // Ticking stores the setting at once and starts the sign-in activity for a result.
        weekly.performClick();
        assertTrue(app.getSharedPreferences("MoneyPenny", 0).getBoolean(BackupService.WEEKLY_BACKUP_ACTIVATED_KEY, false));
        Intent signIn = shadowOf(backup).getNextStartedActivityForResult().intent;
        shadowOf(backup).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
        assertFalse(weekly.isChecked());
        // A default of true means that only an explicitly stored false passes, so a cancelled
        // sign-in both unticks the box and writes false.
        assertFalse(app.getSharedPreferences("MoneyPenny", 0).getBoolean(BackupService.WEEKLY_BACKUP_ACTIVATED_KEY, true));
    }
}
