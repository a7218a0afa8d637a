/*
 * Lets the user pick a start and end date, then asks PdfHelper to write a PDF for that range, with
 * or without history. The finished file is shared through a FileProvider content Uri and opened in
 * a PDF viewer. A toast is shown if no viewer app is installed. The two buttons differ only in the
 * history flag they pass to the same export method.
 */
package de.dordenia.app.dordenia;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.PdfHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PdfExportActivity extends BackStackActivity {

  private DatePicker startDatePicker;
  private DatePicker endDatePicker;
  private Button withHistoryButton;
  private Button withoutHistoryButton;
  private PdfHelper pdfHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pdf_export);
    getSupportActionBar().setTitle(R.string.export_pdf);
    this.startDatePicker = findViewById(R.id.pdf_export_start_date_picker);
    this.endDatePicker = findViewById(R.id.pdf_export_end_date_picker);
    this.withoutHistoryButton = findViewById(R.id.pdf_export_without_history_button);
    this.withHistoryButton = findViewById(R.id.pdf_export_with_history_button);
    this.pdfHelper = new PdfHelper(this);

    // The export directory is prepared once on creation, before either button can be pressed.
    this.pdfHelper.preparePdfExportDirectory();

    // The start date defaults to the same day one month back; Calendar.MONTH is 0-based, as
    // DatePicker expects, so the values are passed unchanged.
    Calendar monthBack = Calendar.getInstance();
    monthBack.add(Calendar.MONTH, -1);
    this.startDatePicker.updateDate(monthBack.get(Calendar.YEAR), monthBack.get(Calendar.MONTH), monthBack.get(Calendar.DAY_OF_MONTH));

    this.withHistoryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        exportPdf(true);
      }
    });
    this.withoutHistoryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        exportPdf(false);
      }
    });
  }

  private void exportPdf(Boolean includeHistory) {
    Calendar calendar = new GregorianCalendar();
    // Start is midnight of the picked day; milliseconds are cleared separately because this set()
    // overload does not touch them.
    calendar.set(this.startDatePicker.getYear(), this.startDatePicker.getMonth(), this.startDatePicker.getDayOfMonth(), 0, 0, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    Date fromDate = calendar.getTime();
    // This overload sets only year to minute, so seconds and milliseconds stay 0 from the
    // start-date step, and the end becomes 23:59:00.000 of the picked day.
    calendar.set(this.endDatePicker.getYear(), this.endDatePicker.getMonth(), this.endDatePicker.getDayOfMonth(), 23, 59);
    Date toDate = calendar.getTime();

    this.pdfHelper.printPdf(fromDate, toDate, includeHistory, new Callbackable<File>() {
      @Override
      public void callback(File result) {
        // The authority must match the FileProvider the app declares, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(PdfExportActivity.this, "de.dordenia.app.dordenia.provider", result);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Putting the Uri in ClipData as well lets the grant flags below reach the viewer through
        // the clip.
        intent.setClipData(ClipData.newRawUri("", uri));
        intent.setDataAndType(uri, "application/pdf");
        // Without these grants, the viewer app could not open the private content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // No pdf reader found.
          Toast.makeText(PdfExportActivity.this, R.string.pdf_viewer_missing, Toast.LENGTH_LONG).show();
        }
      }
    });
  }
}
