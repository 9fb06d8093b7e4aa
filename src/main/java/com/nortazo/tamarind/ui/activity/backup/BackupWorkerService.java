/*
 * Resolves the fixed backup and restore locations under the app's internal files directory and
 * draws the backup progress notification. Paths are rebuilt from MyApplication's context on every
 * call rather than cached. The db folder holds the exported database and the book-id JSON that
 * BackupWorker writes, and the restore folder has its own database, JSON and zip paths.
 * showNotification reads BackupWorker's static progressPercent, so calling it again as that value
 * changes updates a single notification in place.
 */
package com.nortazo.tamarind.ui.activity.backup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.utils.LangUtils;

import java.io.File;

public class BackupWorkerService {
    /**
     * Eager singleton with no mutable state, so every caller shares the same path logic.
     */
    private static final BackupWorkerService INSTANCE = new BackupWorkerService();
    public static final String RESTORE_DIR = "restore";
    public static final String DB_DIR = "db";
    public static final String BACKUP_DB_FILENAME = "books_database.db";
    public static final String BACKUP_READIUM_FILENAME = "books_database.json";
    public static final String RESTORE_ZIP_FILENAME = "restore.zip";

    public static BackupWorkerService getInstance() {
        return INSTANCE;
    }

    public String getDbDir() {
        File file = new File(MyApplication.getAppContext().getFilesDir(), DB_DIR);
        return file.getAbsolutePath();
    }

    public String getRestoreDir() {
        File file = new File(MyApplication.getAppContext().getFilesDir(), RESTORE_DIR);
        return file.getAbsolutePath();
    }

    public String getDbFile() {
        // Example: with a files directory F, this returns F/db/books_database.db.
        return getDbDir() + File.separatorChar + BACKUP_DB_FILENAME;
    }

    public String getReadiumFile() {
        return getDbDir() + File.separatorChar + BACKUP_READIUM_FILENAME;
    }


    public String getDbRestoreFile() {
        return getRestoreDir() + File.separatorChar + BACKUP_DB_FILENAME;
    }

    public String getReadiumRestoreFile() {
        return getRestoreDir() + File.separatorChar + BACKUP_READIUM_FILENAME;
    }

    public String getZipFileRestore() {
        return getRestoreDir() + File.separatorChar + RESTORE_ZIP_FILENAME;
    }

    /**
     * mkdirs also creates missing parents; its result is not checked, so a failure only shows up
     * when a file is later written there.
     */
    public void checkCreateDbDir() {
        File file = new File(MyApplication.getAppContext().getFilesDir(), DB_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public void checkCreateRestoreDir() {
        File file = new File(MyApplication.getAppContext().getFilesDir(), RESTORE_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * File.delete removes a directory only when it has no entries; the returned flag is not
     * checked.
     */
    public void deleteDbDir() {
        File file = new File(MyApplication.getAppContext().getFilesDir(), DB_DIR);
        if (file.exists()) {
            file.delete();
        }
    }

    public void deleteRestoreDir() {
        File file = new File(MyApplication.getAppContext().getFilesDir(), RESTORE_DIR);
        if (file.exists()) {
            file.delete();
        }
    }

    public void showNotification(Context context) {
        try {

            int notifyId = BackupWorker.notificationId;
            // Read once so the text and the bar use the same snapshot: below 100 shows the
            // processing text, 100 shows the finished text.
            int progress = BackupWorker.progressPercent.get();

            // Strings are looked up by resource name through the MainActivity instance rather than
            // the passed context; if that throws, the catch below logs it and no notification is
            // shown.
            String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_backup_notification_title");
            String content;
            if (progress < 100) {
                content = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_backup_processing");
            } else {
                content = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_backup_finished");
            }


            Intent intent = new Intent(context, BackupActivity.class);
            PendingIntent resultPendingIntent;
            // From Android 12 (S) a PendingIntent must declare mutability or creating it throws,
            // so FLAG_MUTABLE is added there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                resultPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android 8 (O); creating one again with the same id does not
            // add a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        BackupWorker.CHANNEL_ID,
                        BackupWorker.CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_LOW
                );
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, BackupWorker.CHANNEL_ID);
            // setProgress(100, progress, false) draws a determinate bar out of 100, for example 37
            // shows just over a third full.
            builder.setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher_round_xxxhdpi)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(resultPendingIntent)
                    .setProgress(100, progress, false);
            // The fixed id from BackupWorker means each call replaces the earlier notification
            // instead of adding another.
            notificationManager.notify(notifyId, builder.build());
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
