/*
 * Shows the user's latest backup record, lets them sign in to Google Drive, start a backup and
 * restore from a backup. onCreate fetches the record on a worker thread and then posts init to the
 * main thread, which binds the views and wires every button. A backup runs as a WorkManager job,
 * and this screen learns its outcome through event-bus events and the shared static flags it
 * reads. A restore downloads the backup archive from Drive, unzips it, restores the database and
 * book ids, and then posts events that lead to a restart of the main screen. Drive access is
 * shared through the DriveServiceHelper singleton, which the interactive and silent sign-in paths
 * both fill. Events reach this screen only between onStart and onStop.
 */
package com.nortazo.tamarind.ui.activity.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.nortazo.tamarind.BookHelper;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.UserBackup;
import com.nortazo.tamarind.model.event.OnBackupFailedEvent;
import com.nortazo.tamarind.model.event.OnBackupShowNotificationEvent;
import com.nortazo.tamarind.model.event.OnBackupSuccessfulEvent;
import com.nortazo.tamarind.model.event.OnCreateBackupScheduleEvent;
import com.nortazo.tamarind.model.event.OnDoRestoreEvent;
import com.nortazo.tamarind.model.event.OnRestartMainActivityEvent;
import com.nortazo.tamarind.model.event.OnRestoreFailedEvent;
import com.nortazo.tamarind.model.event.OnRestoreSuccessfulEvent;
import com.nortazo.tamarind.model.event.OnSaveUserRestoreEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.tamarind.model.event.OnUpdateBackupProgressEvent;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.IFirebaseRealtimeService;
import com.nortazo.tamarind.service.RealtimeServiceFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.DateTimeUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.ZipManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.gson.Gson;
import com.mackhartley.roundedprogressbar.RoundedProgressBar;
import com.rejowan.cutetoast.CuteToast;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every view field is null until init runs after the background lookup, so any code that touches
 * the views, including event handlers, can run before they exist; the event handlers wrap their
 * work in try/catch and log failures.
 */
public class BackupActivity extends NoInternetBarActivity {
    /**
     * Set when the user taps backup and cleared by the success or failure event, when enqueueing
     * throws, or when this screen finds the enqueued work finished. While this flag or
     * BackupWorker.BACKUP_LOCK is true, the backup button
     * stays grey and the progress bar shows. The flag is static, so it outlives this screen.
     */
    public static final AtomicBoolean BACKUP_BUTTON_LOCK = new AtomicBoolean(false);

    /**
     * Id of the most recently enqueued backup request. It is static and volatile so a recreated
     * screen can find it, and watchPendingBackup compares against it so that results from older
     * work requests are ignored.
     */
    private static volatile UUID backupWorkId;

    /**
     * Message.what codes for the handler passed to BookHelper.restoreDb. Only WHEN_DONE_FAIL is
     * tested there, so any other value is treated as success.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;
    /**
     * Message codes sent by the two buttons of the confirmation dialog built in newAskOption; only
     * CONFIRM starts a restore.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    public BackupActivity() {
    }

    /**
     * Matched in onActivityResult to pick out the result of the interactive Google sign-in.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;

    private AlertDialog progressDialog;

    private FloatingActionButton btnClose;
    private Activity activity;
    private TextView txtLatestBackupName;
    private TextView txtLatestBackupDevice;
    private TextView txtLatestBackupTime;
    private TextView txtLatestBackupSize;
    private TextView txtLatestBackupGoogleId;
    private TextView txtGoogleAccId;
    public TextView txtLatestRestoreDevice;
    public TextView txtLatestRestoreTime;
    private ProgressBar progressLatestResult;
    private RoundedProgressBar progressBarBackup;

    private LinearLayout layoutSetting;
    private LinearLayout layoutLatestBackup;
    private LinearLayout layoutRestore;
    public LinearLayout layoutLatestRestore;
    private LinearLayout layoutSignInGoogle;
    private LinearLayout layoutSignInInfo;
    private LinearLayout layoutDoBackup;
    private LinearLayout layoutBackupProgress;

    public String lastCacheCoverUrl = null;
    private BookRelatedViewModel viewModel;
    private View root;

    /**
     * Empty until loadLastBackup fills it on its worker thread. It is read on the main thread only
     * after init is posted, and OnBackupSuccessfulEvent replaces it.
     */
    private Optional<UserBackup> lastBackupOptional = Optional.empty();

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the activity theme supplies an action bar; if it does not, getSupportActionBar
        // returns null and this call throws.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_backup_restore);
        this.activity = this;

        loadAds(this);

        // Views are not bound here; binding waits until the lookup finishes, so the screen stays
        // bare while the network call is in flight.
        loadLastBackup();
    }

    private void loadLastBackup() {
        // The lookup runs on a plain thread because the realtime service call is blocking and must
        // stay off the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IFirebaseRealtimeService iFirebaseRealtimeService = RealtimeServiceFactory.pickService();

                    // The record key is the current user's id followed by "_latest"; for example,
                    // user id "u42" gives "u42_latest".
                    String backupId = String.format("%s_latest", UserService.getInstance().getCurrentUser().getId());
                    lastBackupOptional = iFirebaseRealtimeService.getLastBackupById(backupId);
                } catch (Exception e) {
                    // Any failure, including a missing current user, leaves lastBackupOptional
                    // empty, and the screen then shows no latest-backup section.
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Placing this in finally makes init run on the main thread whether the lookup
                    // succeeded or threw, so the screen is always populated.
                    new Handler(Looper.getMainLooper()).post(() -> init(activity));
                }
            }
        });

        thread.start();
    }

    /**
     * Binds every view through the passed activity, installs the close button, then hands off to
     * initView. It must run on the main thread.
     */
    private void init(Activity activity) {
        btnClose = activity.findViewById(R.id.btnClose);

        layoutSetting = activity.findViewById(R.id.layoutSetting);

        progressLatestResult = activity.findViewById(R.id.progressLatestResult);

        layoutLatestBackup = activity.findViewById(R.id.layoutLatestBackup);
        txtLatestBackupName = activity.findViewById(R.id.txtLatestBackupName);
        txtLatestBackupDevice = activity.findViewById(R.id.txtLatestBackupDevice);
        txtLatestBackupTime = activity.findViewById(R.id.txtLatestBackupTime);
        txtLatestBackupSize = activity.findViewById(R.id.txtLatestBackupSize);
        txtLatestBackupGoogleId = activity.findViewById(R.id.txtLatestBackupGoogleId);

        layoutRestore = activity.findViewById(R.id.layoutRestore);
        layoutLatestRestore = activity.findViewById(R.id.layoutLatestRestore);
        txtLatestRestoreDevice = activity.findViewById(R.id.txtLatestRestoreDevice);
        txtLatestRestoreTime = activity.findViewById(R.id.txtLatestRestoreTime);

        txtGoogleAccId = activity.findViewById(R.id.txtGoogleAccId);
        layoutSignInInfo = activity.findViewById(R.id.layoutSignInInfo);
        layoutSignInGoogle = activity.findViewById(R.id.layoutSignInGoogle);

        layoutDoBackup = activity.findViewById(R.id.layoutDoBackup);
        layoutBackupProgress = activity.findViewById(R.id.layoutBackupProgress);
        progressBarBackup = activity.findViewById(R.id.progressBarBackup);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                BackupActivity.this.finish();
            }
        });

        initView();

        doOnChangeHomeCover();
    }

    /**
     * Order matters: the record display and menus come first, then the backup button and progress
     * state, then the watcher that can unlock them, then sign-in and the backup click handler.
     */
    private void initView() {
        showLastBackup();

        checkSettingButton();

        checkRestoreButton();

        checkLatestRestore();

        checkBackupButton();
        checkBackupProgress();
        // Runs after the button and progress are first drawn, so that if the pending work already
        // finished, the observer's first callback can unlock and redraw them.
        watchPendingBackup();

        checkSignInGoogle();

        doBackup();
    }

    /**
     * Unlocks the backup button when the enqueued work ends without this screen having received a
     * success or failure event, for example when the screen was reopened after the work finished.
     */
    private void watchPendingBackup() {
        // Copied into a local so the guard and the observer both compare against the same id, even
        // if a later tap changes the static field.
        UUID workId = backupWorkId;
        if (!BACKUP_BUTTON_LOCK.get() || workId == null) return;

        // Observing with this activity as lifecycle owner stops delivery once the screen is
        // destroyed, so the observer never touches dead views.
        WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(workId).observe(this, info -> {
            // A newer backupWorkId means a newer backup was started, and that one must not be
            // unlocked by this older request. A null info means WorkManager has no record of the
            // id and is treated the same as finished.
            if (workId.equals(backupWorkId) && (info == null || info.getState().isFinished())) {
                BACKUP_BUTTON_LOCK.set(false);
                checkBackupButton();
                checkBackupProgress();
            }
        });
    }

    /**
     * Shows or hides the latest-backup section and fills its fields from the record's extras map,
     * using a placeholder for each missing field. The loading spinner is always hidden here.
     */
    private void showLastBackup() {
        if (!lastBackupOptional.isPresent()) {
            layoutLatestBackup.setVisibility(View.GONE);
        } else {
            layoutLatestBackup.setVisibility(View.VISIBLE);
        }

        progressLatestResult.setVisibility(View.GONE);

        if (lastBackupOptional.isPresent()) {
            UserBackup lastBackup = lastBackupOptional.get();

            Map<String, Object> map = lastBackup.getExtras();

            // MapUtils returns null for a null map, a missing key or, for the longs, a value it
            // cannot read as a number; each null falls through to the placeholder below.
            String deviceName = MapUtils.getString(map, "BACKUP_DEVICE_NAME");
            Long backupTime = MapUtils.getLong(map, "BACKUP_TIME");
            Long size = MapUtils.getLong(map, "BACKUP_SIZE");

            if (StringUtils.isNotBlank(deviceName)) {
                txtLatestBackupDevice.setText(deviceName);
            } else {
                txtLatestBackupDevice.setText("-");
            }

            if (backupTime != null) {
                txtLatestBackupTime.setText(DateTimeUtils.formatTime(backupTime, Const.YYYY__MM__DD__HH__MM));
            } else {
                txtLatestBackupTime.setText("-");
            }

            if (size != null) {
                txtLatestBackupSize.setText(DataUtils.getFileSize(size));
            } else {
                // Missing size shows "- MB"; a present size is formatted by DataUtils, for example
                // bytes into a readable unit.
                txtLatestBackupSize.setText("- MB");
            }

            if (StringUtils.isNotBlank(lastBackup.getGoogleId())) {
                txtLatestBackupGoogleId.setText(lastBackup.getGoogleId());
            } else {
                txtLatestBackupGoogleId.setText("");
            }
        }
    }

    /**
     * Installs the restore menu. "Change" opens the backup history for registered subscribers, and
     * "Restore" asks for confirmation before posting OnDoRestoreEvent for the current record.
     */
    private void checkRestoreButton() {
        layoutRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    // Without a backup record the tap does nothing, since both menu items need
                    // one.
                    if (!lastBackupOptional.isPresent()) return;

                    LinearLayout backupLayout = activity.findViewById(R.id.layoutLatestBackupName);
                    PopupMenu popupMenu = new PopupMenu(activity, backupLayout);
                    popupMenu.getMenuInflater().inflate(R.menu.backup_google_restore, popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.btnChange) {
                                try {
                                    // Non-subscribers get a subscription-required event instead of
                                    // the history screen; returning false reports the menu click
                                    // as not handled.
                                    if (!SubscriptionPlanService.hasRegistered()) {
                                        EventBusUtils.post(new OnSubscriptionPlanRequiredEvent(activity, null));
                                        return false;
                                    }

                                    Bundle args = new Bundle();
                                    Intent intent = new Intent(activity, BackupHistoryActivity.class);

                                    intent.putExtras(args);

                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                                }

                                return true;
                            } else if (itemId == R.id.btnRestore) {
                                // The no-argument-looper Handler binds to the calling thread's
                                // looper, which is the main thread here because menu callbacks run
                                // on the UI thread.
                                Handler handler = new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        if (msg.what == CONFIRM) {
                                            // The true flag marks this as a restore of the latest
                                            // record; it later travels into OnSaveUserRestoreEvent
                                            // through requestRestore.
                                            EventBusUtils.post(new OnDoRestoreEvent(lastBackupOptional.get(), true));
                                        }

                                        return false;
                                    }
                                });

                                AlertDialog dialog = newAskOption(handler);
                                dialog.show();

                                return true;
                            }

                            return true;
                        }
                    });

                    popupMenu.setGravity(Gravity.RIGHT);
                    popupMenu.show();
                } catch (Exception e) {
                    Log.e("TAMARIND", e.getLocalizedMessage(), e);
                }
            }
        });
    }

    /**
     * Shows the latest-restore details stored inside the backup record, or hides that section.
     */
    private void checkLatestRestore() {
        try {
            if (!lastBackupOptional.isPresent()) {
                layoutLatestRestore.setVisibility(View.GONE);
            } else {
                layoutLatestRestore.setVisibility(View.VISIBLE);
            }

            // With no backup record, get() throws NoSuchElementException. The catch below logs it,
            // and the section stays hidden by the branch above.
            UserBackup lastBackup = lastBackupOptional.get();

            if (lastBackup.getLatestRestore() != null) {
                layoutLatestRestore.setVisibility(View.VISIBLE);

                Map<String, Object> map = lastBackup.getLatestRestore().getExtras();

                String deviceName = MapUtils.getString(map, "RESTORE_DEVICE_NAME");
                Long restoreTime = MapUtils.getLong(map, "RESTORE_TIME");

                if (StringUtils.isNotBlank(deviceName)) {
                    txtLatestRestoreDevice.setText(deviceName);
                } else {
                    txtLatestRestoreDevice.setText("-");
                }

                if (restoreTime != null) {
                    txtLatestRestoreTime.setText(DateTimeUtils.formatTime(restoreTime, Const.YYYY__MM__DD__HH__MM));
                } else {
                    // A missing restore time shows an empty string, unlike the "-" used for a
                    // missing device name.
                    txtLatestRestoreTime.setText("");
                }
            } else {
                layoutLatestRestore.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Opens the backup settings bottom sheet. The cast assumes this activity is a
     * FragmentActivity, and a failed cast or show is only logged.
     */
    private void checkSettingButton() {
        layoutSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    BackupBottomDialog backupBottomDialog = new BackupBottomDialog(activity);
                    backupBottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "backupBottomDialog");
                } catch (Exception e) {
                    Log.e("TAMARIND", e.getLocalizedMessage(), e);
                }
            }
        });
    }

    /**
     * Restores from a backup in stages. It checks sign-in and the account match on the calling
     * thread, resets the restore directory, then downloads, unzips and restores on a worker
     * thread. Every failure path ends in OnRestoreFailedEvent posted through the main looper.
     * Success posts save and success events at once, a restart notice after 2 s and a restart
     * event after 10 s.
     */
    public static void requestRestore(UserBackup userBackup, boolean isLatest) {
        try {
            if (!DriveServiceHelper.getInstance().isSignIn()) {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_google_not_sign_in_msg", CuteToast.WARN));
                return;
            }

            if (!userBackup.getGoogleId().equals(DriveServiceHelper.getInstance().getGoogleId())) {
                EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_google_restore_invalid_acc"), userBackup.getGoogleId()), CuteToast.WARN));
                return;
            }

            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_in_processing", CuteToast.INFO));

            Map<String, Object> map = userBackup.getExtras();

            // The Drive file id and the content hash stored with the backup; both go to readFile,
            // which writes the archive to dbFileTmp.
            String fileId = MapUtils.getString(map, "BACKUP_FILE_ID");
            String fileHash = MapUtils.getString(map, "BACKUP_FILE_HASH");

            /*prepare parameters*/
            String restoreDir = BackupWorkerService.getInstance().getRestoreDir();
            String dbFileTmp = BackupWorkerService.getInstance().getZipFileRestore();

            // Deleting before recreating makes each restore start from an empty directory, so
            // files left from an earlier restore cannot mix into this one.
            BackupWorkerService.getInstance().deleteRestoreDir();
            BackupWorkerService.getInstance().checkCreateRestoreDir();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Task<Boolean> readFileTask = DriveServiceHelper.getInstance().readFile(fileId, fileHash, dbFileTmp);
                        // Tasks.await blocks this worker thread until the download completes. It
                        // must not run on the main thread, which is why the work sits inside a new
                        // Thread.
                        Boolean result = Tasks.await(readFileTask);

                        if (!result) {
                            new Handler(Looper.getMainLooper()).post(() -> EventBusUtils.post(new OnRestoreFailedEvent()));
                            return;
                        }

                        // The separator is appended so the unzip target path ends in a directory
                        // separator.
                        ZipManager.getInstance().unzip(dbFileTmp, restoreDir + File.separatorChar);

                        String dbRestoreFile = BackupWorkerService.getInstance().getDbRestoreFile();
                        String readiumFilePath = BackupWorkerService.getInstance().getReadiumRestoreFile();

                        // This handler runs on the main looper, so the restore-completion callback
                        // runs on the UI thread whichever thread restoreDb reports from.
                        Handler bookHelperHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                try {
                                    if (msg.what == WHEN_DONE_FAIL) {
                                        new Handler(Looper.getMainLooper()).post(() -> EventBusUtils.post(new OnRestoreFailedEvent()));
                                        return false;
                                    }

                                    try {
                                        // Book ids are restored only after the database restore
                                        // reports success, because they are applied on top of the
                                        // restored data.
                                        BookHelper.restoreReadiumBookId(readiumFilePath);
                                    } catch (Exception e) {
                                        new Handler(Looper.getMainLooper()).post(() -> EventBusUtils.post(new OnRestoreFailedEvent()));
                                        return false;
                                    }

                                    // Posted events queue in order: the save of the restore record
                                    // comes before the success event. The toast and restart follow
                                    // at 2000 ms and 10000 ms after this callback.
                                    new Handler(Looper.getMainLooper()).post(() -> EventBusUtils.post(new OnSaveUserRestoreEvent(userBackup, isLatest)));

                                    new Handler(Looper.getMainLooper()).post(() -> EventBusUtils.post(new OnRestoreSuccessfulEvent()));

                                    new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnShowToastEvent("title_backup_restore_restart_when_restore", CuteToast.INFO)), 2000);

                                    new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnRestartMainActivityEvent()), 10000);
                                } catch (Exception e) {
                                    Log.e("TAMARIND", e.getLocalizedMessage(), e);
                                    new Handler(Looper.getMainLooper()).post(() -> EventBusUtils.post(new OnRestoreFailedEvent()));
                                }

                                return false;
                            }
                        });

                        // restoreDb reports completion through bookHelperHandler with
                        // WHEN_DONE_SUCCESS or WHEN_DONE_FAIL; it uses MainActivity's static
                        // instance as its context.
                        BookHelper.restoreDb(MainActivity.mainActivityInstance, dbRestoreFile, bookHelperHandler);
                    } catch (Exception e) {
                        Log.e("TAMARIND", e.getLocalizedMessage(), e);
                        new Handler(Looper.getMainLooper()).post(() -> EventBusUtils.post(new OnRestoreFailedEvent()));
                    }
                }
            });

            thread.start();
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);

            new Handler(Looper.getMainLooper()).post(() -> EventBusUtils.post(new OnRestoreFailedEvent()));
        }
    }

    /**
     * The progress bar is visible while either this screen's flag or the worker's own lock is set,
     * so it also shows for work started before this screen opened.
     */
    private void checkBackupProgress() {
        if (BACKUP_BUTTON_LOCK.get() || BackupWorker.BACKUP_LOCK.get()) {
            layoutBackupProgress.setVisibility(View.VISIBLE);
        } else {
            layoutBackupProgress.setVisibility(View.GONE);
        }

        try {
            // The worker's shared percent is shown with animation; for example, 37 becomes 37.0.
            int percent = BackupWorker.progressPercent.get();

            double progress = percent * 1.0D;
            progressBarBackup.setProgressPercentage(progress, true);
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Redraws the button and progress state, then installs the click handler that enqueues one
     * BackupWorker run.
     */
    private void doBackup() {
        checkBackupButton();
        checkBackupProgress();

        layoutDoBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    // Sign-in is checked again at tap time because the account can change between
                    // drawing the button and the tap.
                    if (!DriveServiceHelper.getInstance().isSignIn()) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_google_not_sign_in_msg", CuteToast.WARN));
                        return;
                    }

                    // The lock is set and the button greyed before enqueueing, so a second tap
                    // during the enqueue cannot start another backup.
                    BACKUP_BUTTON_LOCK.set(true);
                    checkBackupButton();

                    OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(BackupWorker.class).build();
                    // The id is stored before enqueueing so that watchPendingBackup, even on a
                    // recreated screen, can observe this request.
                    backupWorkId = myWorkRequest.getId();
                    WorkManager.getInstance(activity.getApplicationContext()).enqueue(myWorkRequest);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);

                    // If building or enqueueing throws, no work is running, so the lock is
                    // released and the button redrawn.
                    BACKUP_BUTTON_LOCK.set(false);
                    checkBackupButton();
                }
            }
        });
    }

    /**
     * A set lock wins over sign-in state and keeps the button grey and disabled. Otherwise the
     * button is enabled only while Drive is signed in. It is made visible in every case.
     */
    private void checkBackupButton() {
        if (BACKUP_BUTTON_LOCK.get() || BackupWorker.BACKUP_LOCK.get()) {
            layoutDoBackup.setVisibility(View.VISIBLE);
            layoutDoBackup.setClickable(false);
            layoutDoBackup.setEnabled(false);
            layoutDoBackup.setBackgroundResource(R.drawable.background_button_quick_read_gray);

            return;
        }

        layoutDoBackup.setVisibility(View.VISIBLE);

        if (!DriveServiceHelper.getInstance().isSignIn()) {
            layoutDoBackup.setClickable(false);
            layoutDoBackup.setEnabled(false);
            layoutDoBackup.setBackgroundResource(R.drawable.background_button_quick_read_gray);
        } else {
            layoutDoBackup.setClickable(true);
            layoutDoBackup.setEnabled(true);
            layoutDoBackup.setBackgroundResource(R.drawable.background_button_quick_read);
        }
    }

    /**
     * The popup content is chosen at tap time: a sign-out menu when signed in, otherwise a sign-in
     * menu, both anchored to the account info row.
     */
    private void checkSignInGoogle() {
        showSignInGoogle();

        layoutSignInGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                if (DriveServiceHelper.getInstance().isSignIn()) {
                    PopupMenu popupMenu = new PopupMenu(activity, layoutSignInInfo);
                    popupMenu.getMenuInflater().inflate(R.menu.backup_google_sign_out, popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.btnSignOut) {
                                requestSignOut();
                            }

                            return true;
                        }
                    });

                    popupMenu.setGravity(Gravity.RIGHT);
                    popupMenu.show();
                } else {
                    PopupMenu popupMenu = new PopupMenu(activity, layoutSignInInfo);
                    popupMenu.getMenuInflater().inflate(R.menu.backup_google_signin, popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.btnSignIn) {
                                requestSignIn();
                            }

                            return true;
                        }
                    });

                    popupMenu.setGravity(Gravity.RIGHT);
                    popupMenu.show();
                }
            }
        });
    }

    /**
     * Shows the signed-in Google id in black, or a localized not-signed-in notice in the notice
     * color.
     */
    private void showSignInGoogle() {
        try {
            if (DriveServiceHelper.getInstance().isSignIn()) {
                txtGoogleAccId.setText(DriveServiceHelper.getInstance().getGoogleId());
                txtGoogleAccId.setTextColor(activity.getResources().getColor(R.color.colorTextBlack, null));
            } else {
                String text = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_google_not_sign_in");

                txtGoogleAccId.setText(text);
                txtGoogleAccId.setTextColor(activity.getResources().getColor(R.color.colorNoticeMessage, null));
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Starts a sign-in activity using {@link #REQUEST_CODE_SIGN_IN}.
     */
    private void requestSignIn() {
        // Email is requested because handleSignInResult stores it as the Google id, and the Drive
        // file scope matches the credential built there.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(Scopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        /*The result of the sign-in Intent is handled in onActivityResult.*/
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Signs out of Google and clears the Drive state held by DriveServiceHelper at once; the
     * sign-out task's result is not observed.
     */
    private void requestSignOut() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(Scopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        client.signOut();

        DriveServiceHelper.getInstance().clearData();

        showSignInGoogle();

        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_google_sign_out_successful", CuteToast.INFO));
    }

    /**
     * Handles the {@code result} of a completed sign-in activity initiated from {@link
     * #requestSignIn()}.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled sign-in or a null result is ignored, and the UI keeps its signed-out state.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                handleSignInResult(resultData);
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Turns a successful sign-in into a Drive client held by DriveServiceHelper, then refreshes
     * the account text and the backup button. A failure is only logged.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(account -> {
                    Log.d("TAMARIND", "Signed in as " + account.getEmail());

                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    this, Collections.singleton(DriveScopes.DRIVE_FILE));
                    // The credential carries only the Drive file scope, so the client can reach
                    // only files this app created or opened.
                    credential.setSelectedAccount(account.getAccount());
                    Drive googleDriveService =
                            new Drive.Builder(
                                    new NetHttpTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName("Drive API Migration")
                                    .setRootUrl(System.getProperty("tamarind.drive.url", Drive.DEFAULT_ROOT_URL))
                                    .build();

                    // Storing the client and email in the singleton is what makes isSignIn,
                    // backups and restores see the new account.
                    DriveServiceHelper.getInstance().setDriveService(googleDriveService);
                    DriveServiceHelper.getInstance().setGoogleId(account.getEmail());

                    showSignInGoogle();
                    // Redrawn because the button's enabled state depends on sign-in.
                    checkBackupButton();

                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_google_sign_in_successful", CuteToast.INFO));
                })
                .addOnFailureListener(exception -> {
                    Log.e("TAMARIND", "Unexpected error: Unable to sign in.", exception);
                });
    }

    /**
     * Signs in without UI, using the application context so it can run outside this screen.
     * Tasks.await blocks, so callers must be off the main thread; on the main thread, or when
     * silent sign-in fails, the exception is caught and only a message is logged.
     */
    public static void requestSignInSilent () {
        try {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(new Scope(Scopes.DRIVE_FILE))
                            .build();

            GoogleSignInClient client = GoogleSignIn.getClient(MyApplication.getAppContext(), signInOptions);
            Task<GoogleSignInAccount> signInAccountTask = client.silentSignIn();
            GoogleSignInAccount account = Tasks.await(signInAccountTask);

            handleSignInSilent(MyApplication.getAppContext(), account);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: Unable to sign in.");
        }
    }

    /**
     * The same sign-out as requestSignOut, but without UI refresh or toast, so it can run with no
     * screen open.
     */
    public static void requestSignOutSlient() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(Scopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(MyApplication.getAppContext(), signInOptions);
        client.signOut();

        DriveServiceHelper.getInstance().clearData();
    }

    /**
     * Builds the same Drive client as handleSignInResult, using the given context. It also posts
     * OnCreateBackupScheduleEvent when auto daily backup is enabled, so a schedule is set up after
     * each silent sign-in.
     */
    private static void handleSignInSilent(Context context, GoogleSignInAccount account) {
        Log.d("TAMARIND", "Signed in as " + account.getEmail());

        // Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        Drive googleDriveService =
                new Drive.Builder(
                        new NetHttpTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("Drive API Migration")
                        .setRootUrl(System.getProperty("tamarind.drive.url", Drive.DEFAULT_ROOT_URL))
                        .build();

        DriveServiceHelper.getInstance().setDriveService(googleDriveService);
        DriveServiceHelper.getInstance().setGoogleId(account.getEmail());

        if (BackupBottomDialog.checkEnableAutoDailyBackup()) {
            EventBusUtils.post(new OnCreateBackupScheduleEvent(2));
        }
    }

    /**
     * Builds a dialog whose message is parsed as HTML. Each button sends its code to the handler
     * and then dismisses; nothing is sent if the dialog is dismissed any other way.
     */
    private AlertDialog newAskOption(Handler handler) {
        String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_ask_for_delete");
        String confirm = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_ask_for_delete_yes");
        String cancel = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_ask_for_delete_no");

        AlertDialog prepareDialog = new AlertDialog.Builder(activity)
                .setMessage(Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT))
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                }).create();

        return prepareDialog;
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, so callers must handle null.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        // Events are delivered only while the screen is started. Events posted while it is stopped
        // are missed, but the static locks still reflect state when the views are redrawn.
        super.onStart();

        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBusUtils.unregister(this);
    }

    /**
     * Clears this screen's lock, replaces the record with the new backup and redraws every
     * dependent section; the button stays grey while BackupWorker.BACKUP_LOCK is still set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBackupSuccessfulEvent event) {
        try {
            BACKUP_BUTTON_LOCK.set(false);
            lastBackupOptional = Optional.of(event.getUserBackup());

            // The new record drives the restore section too, so it hides if the new record has no
            // latest restore.
            checkLatestRestore();
            checkBackupButton();
            checkBackupProgress();
            showLastBackup();

            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_backup_successful", CuteToast.SUCCESS));
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Only this screen's flag is cleared; the record shown is left as it was.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBackupFailedEvent event) {
        try {
            BACKUP_BUTTON_LOCK.set(false);
            checkBackupButton();
            checkBackupProgress();

            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_backup_failed", CuteToast.ERROR));
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Each progress update redraws the button and bar and asks for the notification to be updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateBackupProgressEvent event) {
        try {
            checkBackupButton();
            checkBackupProgress();

            EventBusUtils.post(new OnBackupShowNotificationEvent());
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /*Ads*/
    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) return;

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this.activity, adViewContainerBottom, R.string.tamarind_book_related_bottom).setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }
}
