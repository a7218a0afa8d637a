package de.dordenia.app.dordenia.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Copies the Room database "moneypenny" to a dated backup file, restores it from a file and uploads
 * it to Google Drive.
 */
public class BackupHelper {

    private Context context;
    private File backupDirectory;
    private Drive driveService;

    public BackupHelper(Context context) {
        this.context = context;
        this.backupDirectory = new File(context.getExternalFilesDir(null), "backup");
    }

    public void setDriveService(Drive driveService) {
        this.driveService = driveService;
    }

    /**
     * Creates the backup directory. An Activity without the storage grant also starts the
     * permission request (request code 1, as in PdfHelper).
     */
    public void prepareBackupDirectory() {
        backupDirectory.mkdirs();

        if (context instanceof Activity && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Moves the write-ahead log into the database file and copies that file to
     * dordenia_backup_yyyy-MM-dd_HH-mm.db in the backup directory. The checkpoint goes through the
     * open helper, which, unlike Room's DAO queries, may run on the main thread.
     */
    public File exportDatabase() throws IOException {
        Cursor cursor = StorageHelper.sharedInstance.db.getOpenHelper().getWritableDatabase().query("pragma wal_checkpoint(full)");
        cursor.moveToFirst();
        cursor.close();

        backupDirectory.mkdirs();
        File backupFile = new File(backupDirectory, "dordenia_backup_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.GERMANY).format(new Date()) + ".db");
        copy(new FileInputStream(context.getDatabasePath(StorageHelper.sharedInstance.db.getOpenHelper().getDatabaseName())), backupFile);
        return backupFile;
    }

    /**
     * Replaces the database with the file behind uri and reopens it. The stale write-ahead log
     * files are deleted so that they are not applied to the imported file.
     */
    public void importDatabase(Uri uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        File databaseFile = context.getDatabasePath(StorageHelper.sharedInstance.db.getOpenHelper().getDatabaseName());

        StorageHelper.sharedInstance.db.close();
        StorageHelper.sharedInstance.db = null;

        try {
            copy(input, databaseFile);
        } finally {
            new File(databaseFile.getPath() + "-wal").delete();
            new File(databaseFile.getPath() + "-shm").delete();
            StorageHelper.sharedInstance.initDb(context.getApplicationContext());
        }
    }

    /**
     * Exports the database and uploads it to Drive in the background. Without a handed-in Drive
     * client one is built for the last signed-in Google account; with none, nothing happens. The
     * callback runs on the main thread after a successful upload only.
     */
    public void autoBackupToDrive(Context context, final Callbackable<Void> callback) {
        Drive drive = driveService;
        if (drive == null) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
            if (account == null) return;

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(account.getAccount());
            drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), credential)
                    .setApplicationName("dordenia")
                    .build();
        }

        final Drive uploadDrive = drive;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    File backupFile = exportDatabase();
                    com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File().setName(backupFile.getName());
                    Drive.Files.Create create = uploadDrive.files().create(metadata, new FileContent("application/x-sqlite3", backupFile));
                    // A direct upload with metadata is sent as one multipart request
                    create.getMediaHttpUploader().setDirectUploadEnabled(true);
                    create.execute();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean uploaded) {
                if (uploaded && callback != null) callback.callback(null);
            }
        }.execute();
    }

    private static void copy(InputStream input, File target) throws IOException {
        OutputStream output = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        } finally {
            input.close();
            output.close();
        }
    }
}
