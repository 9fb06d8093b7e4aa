/*
 * Runs a device backup as a WorkManager job: doWork takes a process-wide lock, optionally checks
 * the once-a-day auto-backup conditions, then doBackup exports the book data and reports progress
 * and outcome through events posted on the main thread. The static BACKUP_LOCK and progressPercent
 * are shared with BackupWorkerService, which reads the percentage to draw its notification bar.
 * The lock stays held from doWork until the backupDb callback or a failure path clears it, so a
 * run started meanwhile returns failure at once. The finished backup is not uploaded here; it is
 * handed off as an upload event.
 */
package com.nortazo.tamarind.ui.activity.backup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.nortazo.tamarind.BookHelper;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.User;
import com.nortazo.tamarind.model.UserBackup;
import com.nortazo.tamarind.model.event.OnBackupFailedEvent;
import com.nortazo.tamarind.model.event.OnBackupShowNotificationEvent;
import com.nortazo.tamarind.model.event.OnUpdateBackupProgressEvent;
import com.nortazo.tamarind.model.event.OnUploadUserBackupEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.DateTimeUtils;
import com.nortazo.tamarind.utils.DeviceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BackupWorker extends Worker {
    public static final String DAILY_BACKUP_JOB_NAME = "dailyBackupJob";
    /**
     * Input-data key; when true the run is treated as the scheduled daily job and is gated by
     * hasPreconditionAutoDailyBackup.
     */
    public static final String IS_AUTO_JOB = "IS_AUTO_JOB";
    public static final String CHANNEL_ID = "backup";
    public static final String CHANNEL_NAME = "Backup";
    /**
     * Taken by doWork's compareAndSet and cleared by the failure paths and the backupDb callback;
     * being static, it blocks overlapping runs across every worker instance in the process.
     */
    public static final AtomicBoolean BACKUP_LOCK = new AtomicBoolean(false);
    /**
     * Percentage drawn by the notification: the timer in doBackup raises it from 0 to 50, and the
     * success branch of the callback jumps it to 100.
     */
    public static final AtomicInteger progressPercent = new AtomicInteger(0);
    public static final Integer notificationId = 11000;
    /**
     * Compared with Message.what in the backupDb callback; only WHEN_DONE_FAIL is treated as
     * failure, so any other value takes the success branch.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;
    private Context context;

    public BackupWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @Override
    public Result doWork() {
        try {
            // compareAndSet tests and takes the lock in one atomic step; a caller that loses
            // returns failure without touching the run already in progress.
            if (!BACKUP_LOCK.compareAndSet(false, true)) {
                return Result.failure();
            } else {
                boolean isAutoJob = getInputData().getBoolean(IS_AUTO_JOB, false);
                // An auto job runs only when daily backup is on, Drive and the user are signed in
                // and today's marker is absent. A false result from any check, including a
                // swallowed exception, skips it.
                if (isAutoJob && !hasPreconditionAutoDailyBackup()) {
                    // The lock must be released here because doBackup, which normally clears it,
                    // is skipped; an auto job that is not due still reports success.
                    BACKUP_LOCK.set(false);
                    return Result.success();
                }
                doBackup(isAutoJob);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        // doBackup reports its outcome by events, not through this Result, so WorkManager sees
        // success and does not retry even a failed backup.
        return Result.success();
    }

    private boolean hasPreconditionAutoDailyBackup() {
        boolean rs = false;
        try {
            if (!BackupBottomDialog.checkEnableAutoDailyBackup()) return false;
            if (!DriveServiceHelper.getInstance().isSignIn()) return false;
            if (UserService.getInstance().getCurrentUser() == null) return false;
            String BACKUP_AUTO_DAILY_HAS_RUN_PREF = "BACKUP_AUTO_DAILY_HAS_RUN_%s_%s";
            User user = UserService.getInstance().getCurrentUser();
            // The key joins today's date in Const.YYYYMMDD form with the user id, making the
            // marker per user per day; saveAlreadyAutoDailyBackup builds the same string, so both
            // formats must stay in step.
            String RUN_DAILY = String.format(BACKUP_AUTO_DAILY_HAS_RUN_PREF, DateTimeUtils.formatTime(System.currentTimeMillis(), Const.YYYYMMDD), user.getId());

            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            // True means no run has been recorded for this user today.
            return !stateRepository.isExists(RUN_DAILY);
        } catch (Exception e) {
        }
        return rs;
    }

    // call when done dayly backup task
    public static void saveAlreadyAutoDailyBackup() {
        try {
            if (UserService.getInstance().getCurrentUser() == null) return;
            String BACKUP_AUTO_DAILY_HAS_RUN_PREF = "BACKUP_AUTO_DAILY_HAS_RUN_%s_%s";
            User user = UserService.getInstance().getCurrentUser();
            // The date comes from the clock again at save time, so the marker matches the check
            // only when both happen on the same calendar day.
            String RUN_DAILY = String.format(BACKUP_AUTO_DAILY_HAS_RUN_PREF, DateTimeUtils.formatTime(System.currentTimeMillis(), Const.YYYYMMDD), user.getId());

            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            // Save value
            stateRepository.save(new RealmState(RUN_DAILY, Boolean.TRUE.toString()));
        } catch (Exception e) {
        }
    }

    private void doBackup(boolean isAutoJob) {
        try {
            BACKUP_LOCK.set(true);
            // Resetting the shared counter keeps a previous run's 100 from making the notification
            // show the finished text at the start.
            progressPercent.set(0);

            // The notification event is delayed one second, by which time the timer has advanced
            // progress to about 10.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    EventBusUtils.post(new OnBackupShowNotificationEvent());
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }, 1000);

            //simulation progress
            final Timer timer = new Timer();
            // Ticks every 100 ms starting now, adding one point per tick, so progress reaches 50
            // in about five seconds; the task cancels its own Timer once progress is 50 or more,
            // which includes after the callback sets 100.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (progressPercent.get() < 50) {
                        progressPercent.incrementAndGet();
                        Handler handler = new Handler(Looper.getMainLooper());
                        // Each step posts a progress event on the main thread so listeners can
                        // redraw.
                        handler.post(() -> EventBusUtils.post(new OnUpdateBackupProgressEvent()));
                    } else {
                        timer.cancel();
                    }
                }
            }, 0, 100); // no delay, repeat every 100 millis

            //create backup folder if needed
            BackupWorkerService.getInstance().checkCreateDbDir();

            String dbDir = BackupWorkerService.getInstance().getDbDir();
            String dbFilePath = BackupWorkerService.getInstance().getDbFile();
            String readiumFile = BackupWorkerService.getInstance().getReadiumFile();
            try {
                BookHelper.backupReadiumBookId(readiumFile);
            } catch (Exception ex) {
                // The run ends before the database copy, so the lock is cleared here; the callback
                // that normally clears it is never created.
                BACKUP_LOCK.set(false);
                new Handler(Looper.getMainLooper()).post(() -> EventBusUtils.post(new OnBackupFailedEvent()));
                return;
            }

            // Copies the database into dbDir as BACKUP_DB_FILENAME; the result arrives as a
            // Message on a main-looper Handler, so handleMessage runs on the main thread.
            BookHelper.backupDb(MainActivity.mainActivityInstance, dbDir, BackupWorkerService.BACKUP_DB_FILENAME, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        // This early return still passes through the finally block, which clears
                        // the lock and posts a progress event.
                        if (msg.what == BackupWorker.WHEN_DONE_FAIL) {
                            new Handler(Looper.getMainLooper()).post(() -> EventBusUtils.post(new OnBackupFailedEvent()));
                            return false;
                        }
                        //on success
                        File file = new File(dbFilePath);
                        // Size of the copy at dbFilePath, the same dbDir and BACKUP_DB_FILENAME
                        // given to backupDb; File.length returns 0 if the file does not exist.
                        long sizeBytes = file.length();

                        String deviceName = DeviceUtils.getDeviceName();
                        long time = System.currentTimeMillis();
                        String googleId = DriveServiceHelper.getInstance().getGoogleId();
                        User user = UserService.getInstance().getCurrentUser();
                        // Display name is the device name, a spaced dash, then the time formatted
                        // with Const.YYYY__MM__DD__HH__MM.
                        String backupName = String.format("%s - %s", deviceName, DateTimeUtils.formatTime(time, Const.YYYY__MM__DD__HH__MM));

                        UserBackup entry = new UserBackup();
                        entry.setId(UUID.randomUUID().toString());
                        entry.setName(backupName);
                        // With no signed-in user the id is stored as null rather than throwing.
                        entry.setUserId(user != null ? user.getId() : null);
                        entry.setGoogleId(googleId);
                        entry.setAutoJob(isAutoJob);

                        // This second clock reading can differ by a few milliseconds from
                        // BACKUP_TIME in the extras.
                        entry.setTime(System.currentTimeMillis());
                        Map<String, Object> extra = new HashMap<>();
                        extra.put("GOOGLE_ACC_ID", googleId);
                        extra.put("BACKUP_DEVICE_NAME", deviceName);
                        extra.put("BACKUP_TIME", time);
                        extra.put("BACKUP_SIZE", sizeBytes);
                        entry.setExtras(extra);
                        entry.setLatestRestore(null);
                        // The entry is only announced here; the upload happens wherever
                        // OnUploadUserBackupEvent is handled.
                        new Handler(Looper.getMainLooper()).post(() -> EventBusUtils.post(new OnUploadUserBackupEvent(entry)));
                        // Reaching 100 switches the notification to the finished text and makes
                        // the timer cancel on its next tick.
                        progressPercent.set(100);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        new Handler(Looper.getMainLooper()).post(() -> EventBusUtils.post(new OnBackupFailedEvent()));
                    } finally {
                        // Runs for every callback outcome, including the early return on failure,
                        // so the next backup can start once this one has reported.
                        BACKUP_LOCK.set(false);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> EventBusUtils.post(new OnUpdateBackupProgressEvent()));
                    }
                    return false;
                }
            }));
        } catch (Exception e) {
            // Catches anything thrown before or by the backupDb call, releasing the lock and
            // reporting failure since no callback will do so.
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);

            BACKUP_LOCK.set(false);
            new Handler(Looper.getMainLooper()).post(() -> EventBusUtils.post(new OnBackupFailedEvent()));
        }
    }
}
