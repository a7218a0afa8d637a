/*
 * Turns stored tracks for a date range into a landscape A4 PDF logbook with a cover page and
 * numbered table pages. printPdf fetches either every version of each track or only the latest
 * ones, waits for StorageHelper to fill in start kilometres, and builds one HTML string. It loads
 * that HTML into an off-screen WebView and, once the page has loaded, hands the WebView's print
 * adapter to PdfPrint, which writes the file into pdfExportDirectory. The fields car, privateKm,
 * businessKm, commuteKm and numberOfPages are filled by callbacks or earlier steps and read while
 * the HTML is built. preparePdfExportDirectory must run before printPdf, because only it sets the
 * export directory.
 */
package de.dordenia.app.dordenia.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import de.dordenia.app.dordenia.R;
import de.dordenia.app.dordenia.SettingsActivity;
import de.dordenia.app.dordenia.models.Car;
import de.dordenia.app.dordenia.models.CountPerType;
import de.dordenia.app.dordenia.models.Track;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PdfHelper {

    private Context context;
    private File pdfExportDirectory;
    /**
     * Total page count for the "Seite n/total" footers; createHtmlForTracks sets it before any
     * footer is rendered.
     */
    private int numberOfPages;
    /**
     * Number of track rows per table page; used both to compute numberOfPages and to decide where
     * a table is closed.
     */
    private int ROWS_PER_TABLE;

    /**
     * Stays null until fetchCar answers; when null the cover shows no plate and start kilometres
     * lack the car's base value.
     */
    private Car car;

    // Variables to calculate the summary
    private int privateKm;
    /**
     * Whole kilometres per track type for the cover summary, truncated from metres by
     * setupKmPerTypeCounts.
     */
    private int businessKm;
    private int commuteKm;

    /**
     * If storage permission is missing, context must be an Activity, because
     * isStoragePermissionGranted casts it to request the permission.
     */
    public PdfHelper(Context context) {

        numberOfPages = 0;
        ROWS_PER_TABLE = 13;
        this.context = context;

        // The car arrives asynchronously, so car can still be null while pages are built. In that
        // case createPagesForTracks uses track kilometres only and the cover page names no plate.
        StorageHelper.sharedInstance.fetchCar(new Callbackable<Car>() {
            @Override
            public void callback(Car data) {
                PdfHelper.this.car = data;
            }
        });
    }

    /**
     * A null filter map becomes an empty one. Only the types "private", "business" and "commute"
     * are stored, and a type with no row in the result keeps 0.
     */
    private void setupKmPerTypeCounts(HashMap<String, Object> filters) {
        if (filters == null) {
            filters = new HashMap<>();
        }

        // Resetting first keeps an earlier export's sums from carrying over when a type is absent
        // this time.
        privateKm = 0;
        businessKm = 0;
        commuteKm = 0;

        StorageHelper.sharedInstance.calculateTotalMetersPerType(filters, new Callbackable<List<CountPerType>>() {
            @Override
            public void callback(List<CountPerType> data) {
                for (CountPerType type: data) {
                    switch (type.type) {
                        case "private":
                            // Distance arrives in metres and the cast truncates, e.g. 12,999 m
                            // becomes 12 km.
                            privateKm = (int) (type.distance / 1000.0);
                            break;
                        case "business":
                            businessKm = (int) (type.distance  / 1000.0);
                            break;
                        case "commute":
                            commuteKm = (int) (type.distance  / 1000.0);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    //region Setup
    public void preparePdfExportDirectory() {
        // The path is assigned whether or not permission is granted, so printPdf always has a
        // target; mkdir creates only the final directory level.
        this.pdfExportDirectory = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());

        if (isStoragePermissionGranted()) {
            if (!pdfExportDirectory.exists()) {
                pdfExportDirectory.mkdir();
            }
        }
    }

    /**
     * Returns true on API levels below 23 or when already granted. Otherwise it starts the system
     * permission request with request code 1 and returns false at once, because the answer arrives
     * later through the Activity, so the directory is not created on this call.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                // The cast throws ClassCastException if context is not an Activity.
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            return true;
        }
    }
    //endregion

    //region logic for pdf printing
    public void printPdf(final Date fromDate, final Date toDate, final Boolean historyIsIncluded, final Callbackable<File> callback) {
        // Replaces the process-wide VM policy with an empty builder's policy, which detects
        // nothing.
        StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(policy);

        // Runs when the track fetch answers and drives the rest of the chain: start kilometres,
        // then HTML, then WebView, then PDF.
        final Callbackable<List<Track>> handleTracks = new Callbackable<List<Track>>() {
            @Override
            public void callback(final List<Track> data) {
                // The HTML is built only inside this callback because each row prints
                // track.getStartKm().
                StorageHelper.sharedInstance.calculateStartKmForTracks(data, new Callbackable<Void>() {
                    @Override
                    public void callback(Void result) {
                        String html = createHtmlForTracks(data, fromDate, toDate, historyIsIncluded);

                        // WebViewClient waits until page load is finished to convert to pdf
                        createContentView(html).setWebViewClient(new WebViewClient() {

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                // A4 landscape is 297 mm wide, which matches the .page width of
                                // 287 mm plus 5 mm padding on each side in styles().
                                PrintAttributes printAttrs = new PrintAttributes.Builder()
                                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
                                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                    .build();

                                PdfPrint pdfPrint = new PdfPrint(printAttrs);
                                // The millisecond timestamp prefix gives each export its own file
                                // name. The caller's callback is passed straight to PdfPrint.
                                pdfPrint.print(view.createPrintDocumentAdapter("DordeNia Pdf Export"), pdfExportDirectory, System.currentTimeMillis() + "_dordenia_pdf_export.pdf", callback);
                            }
                        });
                    }
                });
            }
        };

        // StorageHelper reads the "from" and "to" keys of this map for both the track fetch and
        // the per-type sums.
        HashMap<String, Object> queryParams = new HashMap<>();

        // Moves the end date to 23:59:59.999 of the same day so that tracks on the last selected
        // day are included. fromDate is used unchanged.
        Calendar cal = Calendar.getInstance();
        // Example: a toDate of 14.03. 08:00 becomes 14.03. 23:59:59.999, so a track starting at
        // 22:00 that day still matches the BETWEEN bounds.
        cal.setTime(toDate);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        queryParams.put("from", fromDate);
        queryParams.put("to", cal.getTime());

        // Only the track list depends on historyIsIncluded; both branches request the cover sums
        // with the same parameters.
        if (historyIsIncluded) {
            StorageHelper.sharedInstance.fetchTracks(handleTracks, queryParams);
            setupKmPerTypeCounts(queryParams);
        } else {
            StorageHelper.sharedInstance.fetchLatestTracks(handleTracks, queryParams);
            setupKmPerTypeCounts(queryParams);
        }
    }

    /**
     * The HTML is Base64-encoded for loadData so that characters such as '%', '#' and umlauts
     * reach the WebView unchanged. The WebView is never attached to a window; the caller adds the
     * WebViewClient.
     */
    private WebView createContentView(String data) {
        String encoded = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
        WebView wv = new WebView(context);
        wv.loadData(encoded, "text/html; charset=utf-8", "base64");

        return wv;
    }
    //endregion

    //region logic for html generation
    private String createHtmlForTracks(List<Track> tracks, Date fromDate, Date toDate, Boolean historyIsIncluded) {
        // add +1 page for header
        numberOfPages = (int) Math.ceil(tracks.size() / (double) ROWS_PER_TABLE) + 1;

        // numberOfPages is set on the line above, before either helper calls createFooter. For
        // example, 27 tracks give ceil(27/13) = 3 table pages plus the cover, so 4; an empty list
        // gives 1.
        return String.format("<style>%s</style><body>%s%s</body>", styles(), createHeader(fromDate, toDate), createPagesForTracks(tracks, historyIsIncluded));
    }

    /**
     * The cover is always page 1. Its sums are the field values at the moment the HTML is built,
     * and the German date format renders times like "05.03.2024 14:30".
     */
    private String createHeader(Date fromDate, Date toDate) {
        SimpleDateFormat displayFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
        return String.format(Locale.GERMANY, "<div class=\"first page\">\n<h1>dordenia - Fahrtenbuch</h1><br/><b>Für: </b>%s<br/><b>\nVon: </b>%s<br/><b>Bis: </b>%s<br/><b>Erstellt: </b>" +
                "%s<br/><br/>\n" +
                "<br/>Ich erkläre hiermit, dass ich die vorliegenden Daten wahrheitsgemäß, vollständig und sorgfältig gepflegt habe.\n" +
                "<br/><br/><b>Summen: </b>\n" +
                "<br/>Privat: %s km<br/>Geschäftlich: %s km<br/>Arbeit: %s km<br/>" +
                "\n" +
                "<div class=\"signing-box\">Datum, Ort, Unterschrift</div>\n" +
                "<div class=\"info-box\">Dieses Fahrtenbuch wurde mit der App dordenia erstellt.</div>\n" +
                "%s</div>",
                car != null ? car.getLicensePlate() : "", displayFormatter.format(fromDate), displayFormatter.format(toDate), displayFormatter.format(new Date()), privateKm, businessKm, commuteKm, createFooter(1));
    }

    /**
     * Appends rows one by one, opening a table page whenever rowsInTable is 0 and closing it after
     * ROWS_PER_TABLE rows or at the last track. With 27 tracks, page 2 gets rows 1-13, page 3 gets
     * rows 14-26 and page 4 gets row 27. An empty list returns an empty string.
     */
    private String createPagesForTracks(List<Track> tracks, Boolean historyIsIncluded) {
        SimpleDateFormat displayFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);

        // rowsInTable counts rows in the open table. pageNumber starts at 1 because the
        // cover is page 1, so the first table page is 2.
        int rowsInTable = 0;
        int pageNumber = 1;

        String html = "";

        SharedPreferences sharedPref = context.getSharedPreferences("MoneyPenny", Context.MODE_PRIVATE);
        // When this setting is on, private tracks keep their row but show the private label
        // instead of places.
        boolean censorePrivateTracks = sharedPref.getBoolean(SettingsActivity.CENSORE_PRIVATE_TRACKS, false);
        for (Track track : tracks) {
            final Boolean isConnected = track.getGotConnectedTo() > 0;

            String changedReason = "-> Geändert";
            String lastChangeDate = String.format("am %s", displayFormatter.format(track.getEditedAt()));

            // A track connected to its own ID keeps the plain "changed" label; only a link to a
            // different track is labelled as merged.
            if (isConnected && !track.getGotConnectedTo().equals(track.getTrackId())) {
                changedReason = String.format(Locale.GERMANY, "<-> Zusammengefügt mit Fahrt ID: %d", track.getGotConnectedTo());
            }

            final String fullChangedString = String.format("%s</br>%s", changedReason, lastChangeDate);

            // Handle display of history columns
            final Boolean trackHasHistory = (track.getVersion() > 1 || isConnected) && historyIsIncluded;
            final String timeString = String.format("%s<br/>%s", displayFormatter.format(track.getStartTime()), displayFormatter.format(track.getEndTime()));

            // Business rows show the translated type followed by the track's reason.
            final Boolean isBusiness = track.getType().equals("business");
            String trackType = translateTrackType(track.getType());

            if (isBusiness) {
                trackType = String.format("%s, %s", trackType, track.getReason());
            }

            int id = track.getTrackId();

            // Highlight tracks that were changed or merged
            String trackClass = "";
            // Connected or changed rows are greyed. Changed rows also get "history", whose white
            // top border in styles() visually joins the row to the one above.
            if (isConnected || track.getHasBeenChanged()) {
                trackClass = "highlight-as-changed";
            }
            if (track.getHasBeenChanged()) {
                trackClass = trackClass.concat(" history");
            }

            // Only private tracks are hidden, and only the two place cells; times, type and
            // kilometres still appear.
            final Boolean filterAndHide = censorePrivateTracks && track.getType().equals("private");

            // A missing destination falls back to a resource text, and a missing address yields an
            // empty second line.
            String startDest = String.format("%s<br/>%s", track.startDestination != null ? track.startDestination.getName() : context.getString(R.string.start_destination_missing),
                    track.startDestination != null && track.startDestination.getAddress() != null ? track.startDestination.getAddress() : "");
            String endDest = String.format("%s<br/>%s", track.endDestination != null ? track.endDestination.getName() : context.getString(R.string.end_destination_missing),
                    track.endDestination != null && track.endDestination.getAddress() != null ? track.endDestination.getAddress() : "");

            final String privateString = context.getResources().getString(R.string.privateString);

            startDest = filterAndHide ? privateString : (startDest != null ? startDest : "");
            endDest = filterAndHide ? privateString : (endDest != null ? endDest : "");

            // The header row opens each table page. Literal percent signs in the format are
            // doubled, but the optional history column is passed as an argument, so its single '%'
            // is not parsed. That column and its header appear only when historyIsIncluded,
            // matching the extra cell added per row.
            if (rowsInTable == 0) {
                pageNumber++;

                html = String.format(Locale.GERMANY, "%s\n<div class=\"page\">\n<table border=\"1\" style=\"width: 98%%\">\n" +
                        "<colgroup>\n" +
                        "<col span=\"1\" style=\"width: 2%%;\">\n" +
                        "<col span=\"1\" style=\"width: 11%%;\">\n" +
                        "%s\n" +
                        "<col span=\"1\" style=\"width: 23%%;\">\n" +
                        "<col span=\"1\" style=\"width: 23%%;\">\n" +
                        "<col span=\"1\">\n" +
                        "<col span=\"1\" style=\"width: 6%%;\">\n" +
                        "<col span=\"1\" style=\"width: 6%%;\">\n" +
                        "<col span=\"1\" style=\"width: 5%%;\">\n" +
                        "</colgroup>\n" +
                        "<tr>\n" +
                        "<th>ID</th>\n" +
                        "<th>Start-/Endzeit</th>\n" +
                        "%s\n" +
                        "<th>Von</th>\n" +
                        "<th>Nach</th>\n" +
                        "<th>Zweck</th>\n" +
                        "<th>Start</th>\n<th>Ende</th>\n" +
                        "<th>Distanz</th>\n" +
                        "</tr>",
                        html, historyIsIncluded ? "<col span=\"1\" style=\"width: 13%;\">" : "", historyIsIncluded ? "<th>Geändert</th>" : "");
            }

            String historyString = "";
            // The cell is always added in history mode so the column count matches the header. It
            // is filled only for tracks with a version above 1 or a connection.
            if (historyIsIncluded) {
                historyString = String.format("<td><div class=\"column-content\">%s</div></td>", trackHasHistory ? fullChangedString : "");
            }

            // The odometer reading is the car's base kilometres plus the track's offset, e.g.
            // 50,000 + 120.5 gives "50120,50" in German formatting.
            double startKm = 0;
            if (car != null) {
                startKm = car.getStartKm() + track.getStartKm();
            } else {
                startKm = track.getStartKm();
            }
            // Start and end kilometres are left blank for changed or connected rows. End is start
            // plus distance in km, and distance 12,345 m prints as "12,35".
            html = String.format(Locale.GERMANY, "%s\n<tr class=\"%s\">\n<td><div class=\"column-content\">%d</div></td>\n<td><div class=\"column-content\">%s</div></td>\n%s\n<td><div class=\"column-content\">%s</div></td>\n<td><div class=\"column-content\">%s</div></td>\n<td><div class=\"column-content\">%s</div></td>\n<td><div class=\"column-content\">%s</div></td>\n<td><div class=\"column-content\">%s</div></td>\n<td><div class=\"column-content\">%.2f</div></td>\n</tr>",
                    html, trackClass, id, timeString, historyString, startDest, endDest, trackType, isConnected || track.getHasBeenChanged() ? "" : String.format(Locale.GERMANY, "%.2f", startKm), isConnected || track.getHasBeenChanged() ? "" : String.format(Locale.GERMANY, "%.2f", startKm + track.getDistance() / 1000.00), track.getDistance() / 1000.00);

            rowsInTable++;
            // The last track is detected by reference to the list's final element, which closes a
            // partly filled last page with its footer.
            if (rowsInTable >= ROWS_PER_TABLE || track == tracks.get(tracks.size() - 1)) {
                html = String.format("%s\n</table>\n%s\n</div>", html, createFooter(pageNumber));
                rowsInTable = 0;
            }
        }

        return html;
    }

    private String createFooter(int pageNumber) {
        // Renders "Seite n/total" in the page's bottom-right corner using the precomputed
        // numberOfPages.
        return String.format(Locale.GERMANY, "<div class=\"page-info\">dordenia - Seite %d/%d</div>", pageNumber, numberOfPages);
    }

    private String translateTrackType(String trackType) {
        // Unknown type values are printed as they are.
        switch(trackType) {
            case "business": return context.getResources().getString(R.string.business);
            case "private": return context.getResources().getString(R.string.privateString);
            case "commute": return context.getResources().getString(R.string.commute);
            default: return trackType;
        }
    }

    private String styles() {
        // Each table page is 195 mm plus 10 mm of padding tall within the 210 mm A4 height, and
        // the cover is slightly shorter. Every cell's content is fixed at 12.5 mm so rows have
        // equal height.
        return "body {\n" +
                "    font-family: Arial, 'Helvetica Neue';\n" +
                "}\n" +
                ".page {\n" +
                "    height: 195.0mm;\n" +
                "    width: 287mm;\n" +
                "    overflow: hidden;\n" +
                "    padding: 5mm;\n" +
                "    position: relative;\n" +
                "}\n" +
                ".page.first {\n" +
                "    height: 191.3mm;\n" +
                "}\n" +
                ".page-info {\n" +
                "    position: absolute;\n" +
                "    bottom: 3mm;\n" +
                "    right: 3mm;\n" +
                "}\n" +
                "table {\n" +
                "    margin: 2mm;\n" +
                "    padding: 0;\n" +
                "    border-collapse:collapse;\n" +
                "    overflow: hidden;\n" +
                "    font-size: 3.3mm;\n" +
                "}\n" +
                "table th {\n" +
                "    text-align: center;\n" +
                "}\n" +
                "table td .column-content {\n" +
                "    height: 12.5mm !important;\n" +
                "    max-height: 12.5mm !important;\n" +
                "    overflow:hidden;\n" +
                "}\n" +
                "table th, table td {\n" +
                "    padding: 2px 4px;\n" +
                "    border: 1 px solid black;\n" +
                "}\n" +
                "table tr.history td {\n" +
                "    border-top: 1px solid white;\n" +
                "}\n" +
                "table tr.highlight-as-changed td {\n" +
                "    background-color: #EEEEEE;\n" +
                "    color: #444444;\n" +
                "}\n" +
                "h1 {\n" +
                "    color: #01768F;\n" +
                "}\n" +
                ".signing-box {\n" +
                "    width: 50%;\n" +
                "    margin-top: 2cm;\n" +
                "    border-top: 1px solid black;\n" +
                "}\n" +
                ".info-box {\n" +
                "    position: absolute;\n" +
                "    bottom: 2mm;\n" +
                "    left: 2mm;\n" +
                "    width: 80%;\n" +
                "}";
    }
    //endregion
}
