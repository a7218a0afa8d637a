/*
 * Runs a repeating check on a Handler while the service is alive. The check runs once at creation
 * and then every hour. If the weekly flag in the shared "MoneyPenny" preferences is set and more
 * than seven days have passed since the stored last-backup time, it asks BackupHelper for a Drive
 * backup and stores the new time in the callback. Bound clients receive the instance through
 * BackupBinder.
 */
package de.dordenia.app.dordenia;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import de.dordenia.app.dordenia.util.BackupHelper;
import de.dordenia.app.dordenia.util.Callbackable;

public class BackupService extends Service {
  private Handler handler;
  private Runnable runnableCode;
  private BackupHelper backupHelper;
  private SharedPreferences sharedPref;
  private final IBinder mBinder = new BackupBinder();

  /**
   * Preference keys shared with BackupActivity; both classes must use the same strings to see each
   * other's values.
   */
  public static String WEEKLY_BACKUP_ACTIVATED_KEY = "weekly_backup";
  public static String LAST_BACKUP_TIME_KEY = "last_backup";
  public static String BACKUP_NOTICE_KEY = "backup_notice";

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    this.sharedPref = this.getSharedPreferences("MoneyPenny", MODE_PRIVATE);

    // Created in onCreate, so runs are posted to the looper of the thread that creates the
    // service.
    this.handler = new Handler();
    this.backupHelper = new BackupHelper(getApplicationContext());
    this.runnableCode = new Runnable() {
      @Override
      public void run() {
        Boolean isWeeklyBackupActivated = sharedPref.getBoolean(WEEKLY_BACKUP_ACTIVATED_KEY, false);
        if (isWeeklyBackupActivated) {
          checkWhetherToBackup();
        }
        // Checked again an hour later, also while off, in case weekly backup is turned on meanwhile
        handler.postDelayed(this, 60 * 60 * 1000);
      }
    };

    // Start the initial runnable task by posting through the handler
    handler.post(runnableCode);
  }

  private void checkWhetherToBackup() {
    // A missing value defaults to 0, so the first enabled check always asks for a backup.
    long lastBackup = this.sharedPref.getLong(LAST_BACKUP_TIME_KEY, 0);
    // 604800000 ms = 7 × 24 × 60 × 60 × 1000, which is seven days.
    if (System.currentTimeMillis() - lastBackup > 604800000L) {
      // The time is stored only inside the callback, so until it runs, every hourly check still
      // sees the old time.
      this.backupHelper.autoBackupToDrive(getApplicationContext(), new Callbackable<Void>() {
        @Override
        public void callback(Void result) {
          SharedPreferences.Editor editor = sharedPref.edit();
          editor.putLong(LAST_BACKUP_TIME_KEY, System.currentTimeMillis());
          editor.apply();
        }
      });
    }
  }

  @Override
  public void onDestroy() {
    // Removing the pending runnable ends the hourly cycle; without this it would keep posting
    // itself.
    handler.removeCallbacks(runnableCode);
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Let the system restart the service after it was killed
    return START_STICKY;
  }

  public class BackupBinder extends Binder {
    public BackupService getService() {
      // Return this instance so clients can call public methods
      return BackupService.this;
    }
  }
}
