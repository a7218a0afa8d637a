package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import de.dordenia.app.dordenia.util.Callbackable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Prints a PrintDocumentAdapter into a PDF file without the system print dialog. It lives in
 * android.print because the result callbacks' constructors are hidden there.
 */
public class PdfPrint {

    private PrintAttributes printAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    /**
     * Lays the document out, writes all pages into dir/fileName and calls back with that file.
     * Nothing is called back when layout or writing fails.
     */
    public void print(final PrintDocumentAdapter printAdapter, final File dir, final String fileName, final Callbackable<File> callback) {
        printAdapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final File file = new File(dir, fileName);
                final ParcelFileDescriptor fileDescriptor;
                try {
                    dir.mkdirs();
                    fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }

                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fileDescriptor, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        try {
                            fileDescriptor.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        callback.callback(file);
                    }
                });
            }
        }, null);
    }
}
