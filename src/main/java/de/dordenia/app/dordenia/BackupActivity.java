/*
 * Lets the user export the database through a share chooser, import a backup from a picked file or
 * from a file the activity was opened with, and switch the weekly Drive backup on or off. Checking
 * the box starts Google sign-in. onActivityResult then builds a Drive client, hands it to
 * BackupHelper, runs one backup at once and stores its time. A rejected sign-in unchecks the box
 * again. The "MoneyPenny" preferences are shared with BackupService, which reads the same weekly
 * flag and last-backup time.
 */
package de.dordenia.app.dordenia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import de.dordenia.app.dordenia.util.BackupHelper;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public class BackupActivity extends BackStackActivity {

  private Button exportButton;
  private Button importButton;
  private CheckBox weeklyBackupCheckbox;
  private TextView importText;
  private BackupHelper backupHelper;
  /**
   * True when the intent carries SettingsActivity.COMING_FROM_SETTINGS; onBackPressed uses it to
   * choose between a normal back step and opening the tracks list.
   */
  private boolean comingFromSettings;
  private SharedPreferences sharedPref;

  /**
   * The two request codes must differ, because onActivityResult tells the sign-in result and the
   * file-picker result apart only by this value.
   */
  protected static final int REQUEST_CODE_SIGN_IN = 0;
  protected static final int REQUEST_CODE_IMPORT_BACKUP = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_backup);
    getSupportActionBar().setTitle(R.string.data_backup);
    this.exportButton = findViewById(R.id.backup_export_button);
    this.importButton = findViewById(R.id.backup_import_button);
    this.weeklyBackupCheckbox = findViewById(R.id.backup_weekly_backup_checkbox);
    this.backupHelper = new BackupHelper(this);
    // Same file name as in BackupService, so both see the same weekly flag and last-backup time.
    this.sharedPref = this.getSharedPreferences("MoneyPenny", MODE_PRIVATE);
    Boolean weeklyBackupActivated = this.sharedPref.getBoolean(BackupService.WEEKLY_BACKUP_ACTIVATED_KEY, false);
    // The stored state is restored before setupListeners attaches the change listener, so a stored
    // true does not start a new sign-in on every launch.
    this.weeklyBackupCheckbox.setChecked(weeklyBackupActivated);
    this.comingFromSettings = getIntent().getBooleanExtra(SettingsActivity.COMING_FROM_SETTINGS, false);
    setupListeners();

    // Import a backup file opened with this activity
    Intent intent = getIntent();
    String action = intent.getAction();
    // Only a VIEW intent, as sent when a backup file is opened with this app, triggers an import;
    // a normal launch imports nothing.
    if (Intent.ACTION_VIEW.equals(action)) {
      Uri data = intent.getData();
      try {
        this.backupHelper.importDatabase(data);
      } catch (IOException e) {
        e.printStackTrace();
        Toast.makeText(this, R.string.backup_import_failed, Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // From settings, Back behaves as usual; otherwise TracksListActivity is started and this
    // activity finished, so it does not stay below the list.
    if (this.comingFromSettings) {
      super.onBackPressed();
    } else {
      Intent intent = new Intent(this, TracksListActivity.class);
      startActivity(intent);
      finish();
    }
  }

  private void setupListeners() {
    this.exportButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
          StrictMode.setVmPolicy(builder.build());
          // If the export throws IOException, no chooser opens and only the failure toast is
          // shown.
          File backupFile = backupHelper.exportDatabase();

          Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
          shareIntent.setType("text/a4c_a");
          shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backupFile));
          shareIntent.putExtra(Intent.EXTRA_SUBJECT, backupFile.getName());
          shareIntent.putExtra(Intent.EXTRA_TEXT, "DordeNia Backup senden");
          startActivity(Intent.createChooser(shareIntent, "DordeNia Backup senden"));
        } catch (IOException e) {
          e.printStackTrace();
          Toast.makeText(BackupActivity.this, R.string.backup_export_failed, Toast.LENGTH_LONG).show();
        }
      }
    });

    this.importButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // No type filter is used, so any file can be picked; the result comes back in
        // onActivityResult under REQUEST_CODE_IMPORT_BACKUP.
        Intent intent = new Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Wählen Sie eine Datei"), REQUEST_CODE_IMPORT_BACKUP);
      }
    });
    this.weeklyBackupCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The preference is stored as true at once, before sign-in finishes; a rejected sign-in
        // later stores false. Unchecking only stores false and does not sign out.
        if (isChecked) {
          signInGoogleDrive();
        }
        storeWeeklyBackupPref(isChecked);
      }
    });
  }

  /**
   * apply() writes in the background; BackupService reads this key on each of its hourly runs.
   */
  private void storeWeeklyBackupPref(Boolean isActivated) {
    SharedPreferences.Editor editor = this.sharedPref.edit();
    editor.putBoolean(BackupService.WEEKLY_BACKUP_ACTIVATED_KEY, isActivated);
    editor.apply();
  }

  /**
   * Start sign in activity.
   */
  protected void signInGoogleDrive() {
    // Asks for the e-mail and the DRIVE_FILE scope, which limits Drive access to files this app
    // creates or opens.
    GoogleSignInOptions signInOptions =
            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                    .build();
    GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

    // The result of the sign-in Intent is handled in onActivityResult.
    startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);
    if (requestCode == REQUEST_CODE_SIGN_IN) {
      Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(resultData);

      boolean isSuccessful = getAccountTask.isSuccessful();
      // The sign-in task may fail with status code 8 although an account is
      // signed in. Therefore, accept that case if a signed-in account with an
      // e-mail address exists.
      if (!isSuccessful) {
        GoogleSignInAccount possiblyAuthorizedAccount = GoogleSignIn.getLastSignedInAccount(this);
        // Only an ApiException is inspected; any other failure keeps isSuccessful false and leads
        // to the uncheck branch.
        if (getAccountTask.getException() instanceof ApiException) {
          ApiException apiException = (ApiException) getAccountTask.getException();
          isSuccessful = apiException != null && apiException.getStatusCode() == 8 && possiblyAuthorizedAccount != null && possiblyAuthorizedAccount.getEmail() != null;
        }
      }

      // The account is read from the intent a second time, and the Drive client is built in the
      // success listener. The failure listener is empty, so a failure at this stage leaves the box
      // checked and the preference true.
      if (isSuccessful) {
        GoogleSignIn.getSignedInAccountFromIntent(resultData)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                  @Override
                  public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                    // The credential holds only the DRIVE_FILE scope and is bound to the account
                    // that just signed in.
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    BackupActivity.this, Collections.singleton(DriveScopes.DRIVE_FILE));
                    credential.setSelectedAccount(googleSignInAccount.getAccount());
                    com.google.api.services.drive.Drive googleDriveService =
                            new com.google.api.services.drive.Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName("dordenia")
                                    .build();
                    // The helper gets the Drive service before the backup call below is made.
                    backupHelper.setDriveService(googleDriveService);
                    onDriveClientReady();

                    // One backup runs right after enabling; its callback stores the current time,
                    // so BackupService's seven-day check starts counting from this backup.
                    backupHelper.autoBackupToDrive(getApplicationContext(), new Callbackable<Void>() {
                      @Override
                      public void callback(Void result) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putLong(BackupService.LAST_BACKUP_TIME_KEY, System.currentTimeMillis());
                        editor.apply();
                      }
                    });
                  }
                })
                .addOnFailureListener(new OnFailureListener() {
                  @Override
                  public void onFailure(@NonNull Exception e) {
                  }
                });
      } else {
        // setChecked(false) fires the change listener again with false, which stores false as
        // well.
        this.weeklyBackupCheckbox.setChecked(false);
        storeWeeklyBackupPref(false);
      }
    } else if (requestCode == REQUEST_CODE_IMPORT_BACKUP) {
      // The chooser delivers no data when it is cancelled
      if (resultData == null) {
        return;
      }
      Uri data = resultData.getData();
      try {
        this.backupHelper.importDatabase(data);
        if (this.importText != null) {
          this.importText.setText("Erfolgreich importiert");
        }
        // StorageHelper re-initialises its database only after importDatabase returns without an
        // exception; on IOException this step is skipped.
        StorageHelper.sharedInstance.initDb(getApplicationContext());
      } catch (IOException e) {
        e.printStackTrace();
        Toast.makeText(this, R.string.backup_import_failed, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * The toast appears before the backup call starts, not when the backup finishes.
   */
  private void onDriveClientReady() {
    Toast.makeText(this, R.string.auto_backup_started, Toast.LENGTH_SHORT).show();
  }
}
