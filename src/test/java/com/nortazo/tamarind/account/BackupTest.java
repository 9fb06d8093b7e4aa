package com.nortazo.tamarind.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.api.services.drive.stub.DriveStubServer;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.UserBackup;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.backup.BackupWorker;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.activity.backup.BackupActivity;
import com.nortazo.tamarind.ui.activity.backup.BackupHistoryActivity;
import com.nortazo.tamarind.ui.activity.backup.DriveServiceHelper;
import com.nortazo.tamarind.ui.activity.backup.UpdateBackupnameDialog;
import com.nortazo.tamarind.utils.DateTimeUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.r2.shared.util.mediatype.MediaType;
import org.readium.r2.testapp.data.BookRepository;
import org.readium.r2.testapp.data.db.AppDatabase;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;

@RunWith(AppTestRunner.class)
public class BackupTest {

    private DriveStubServer drive;

    @Before
    public void setUp() throws Exception {
        Steps.newProcess();
    }

    @After
    public void tearDown() {
        Steps.closeDialogs();
        if (drive != null) {
            drive.stop();
        }
        System.clearProperty("tamarind.drive.url");
    }

    /** Starts a Drive server on a free port and points the app's Drive client at it; returns its folder. */
    private File startDrive() throws Exception {
        File driveDir = Files.createTempDirectory("drive").toFile();
        drive = new DriveStubServer(0, driveDir);
        drive.start();
        System.setProperty("tamarind.drive.url", "http://127.0.0.1:" + drive.getListeningPort() + "/");
        return driveDir;
    }

    /** From the Account tab an unpaid user reaches the backup screen, but history and daily backup ask for the plan. */
    @Test
    public void unpaidUserMeetsThePromptAtBackupHistoryAndDailyBackup() throws Exception {
        TestApp.seed("{}");
        MainActivity main = TestApp.start();
        View tab = Steps.openAccount(main);
        Steps.signIn(main, tab, "reader@example.com");
        Steps.settle();
        assertFalse(SubscriptionPlanService.hasRegistered());

        BackupActivity backup = openBackup(main, tab);
        DialogFragment menu = openMenu(backup);
        menu.getView().findViewById(R.id.layoutBackupHistory).performClick();
        TestApp.idle();
        assertNotNull(backup.getSupportFragmentManager().findFragmentByTag("requiredSubsPlanBottomDialog"));

        ((DialogFragment) backup.getSupportFragmentManager().findFragmentByTag("requiredSubsPlanBottomDialog")).dismiss();
        Switch daily = menu.getView().findViewById(R.id.btnAutoDaily);
        daily.performClick();
        TestApp.idle();
        assertFalse(daily.isChecked());
        assertNotNull(backup.getSupportFragmentManager().findFragmentByTag("requiredSubsPlanBottomDialog"));
    }

    /** A whitelisted (paid) user backs up, opens the history and renames the backup from its row's menu. */
    @Test
    public void whitelistedUserRenamesABackupInTheHistory() throws Exception {
        startDrive();
        BackupActivity backup = connectDrive("{\"user_subscription_plan_whitelist\": {\"w1\": {\"email\": \"vip@example.com\","
                + " \"expired_time\": " + (System.currentTimeMillis() + 86_400_000L) + "}}}", "vip@example.com");
        assertTrue(TestApp.await(SubscriptionPlanService::hasRegistered));
        backup.findViewById(R.id.layoutDoBackup).performClick();
        assertTrue(TestApp.await(() -> backup.findViewById(R.id.layoutLatestBackup).getVisibility() == View.VISIBLE));

        openMenu(backup).getView().findViewById(R.id.layoutBackupHistory).performClick();
        BackupHistoryActivity history = Steps.next(backup, BackupHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        assertTrue(TestApp.await(() -> list.getChildCount() == 1));
        list.getChildAt(0).findViewById(R.id.layoutRestore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.btnRename));
        TestApp.idle();
        View dialog = ((DialogFragment) history.getSupportFragmentManager().findFragmentByTag("updateBackupnameDialog")).getView();
        ((TextInputLayout) dialog.findViewById(R.id.txtName)).getEditText().setText("Before the trip");
        dialog.findViewById(R.id.layoutSend).performClick();
        assertTrue(TestApp.await(() -> "Before the trip".equals(((TextView) list.getChildAt(0).findViewById(R.id.txtBackupName)).getText().toString())));
        assertTrue(Stores.collection("user_backup").toString().contains("\"name\":\"Before the trip\""));
    }

    /** Back up now: Drive connected from the backup screen, the zip uploaded to the Drive server, the latest backup recorded. */
    @Test
    public void backsUpToDriveAndRecordsTheLatestBackup() throws Exception {
        File driveDir = startDrive();
        String uid = backUpNow();
        File database = new File(MainActivity.mainActivityInstance.getFilesDir(), "firebase_database/tamarind-main.json");
        assertTrue(TestApp.await(() -> database.exists() && Steps.read(database).contains("\"backups\"") && Steps.read(database).contains(uid)));
        File[] uploaded = new File(driveDir, "reader@example.com").listFiles();
        assertTrue(uploaded != null && uploaded.length > 0);
    }

    /**
     * A reading position backed up to Drive comes back into an emptied reader database through
     * the restore of the latest backup (the restart that follows at 10 s is not run here).
     */
    @Test
    public void restoresTheReadingPositionFromTheLatestBackup() throws Exception {
        startDrive();
        try {
            BackupActivity backup = connectDrive("{}", "reader@example.com");
            BookRepository books = new BookRepository(AppDatabase.getDatabase(backup).booksDao());
            books.insertBookIfNotPresent(7001L, "/books/b1.epub", new MediaType("application/epub+zip"), "Tiny", "Ann");
            JSONObject position = new JSONObject("{\"href\": \"chapter1.xhtml\", \"type\": \"application/xhtml+xml\","
                    + " \"locations\": {\"totalProgression\": 0.5}}");
            books.saveProgression(() -> position, 7001);
            backup.findViewById(R.id.layoutDoBackup).performClick();
            assertTrue(TestApp.await(() -> backup.findViewById(R.id.layoutLatestBackup).getVisibility() == View.VISIBLE));

            // A fresh install: the reader's database file is gone.
            AppDatabase.getDatabase(backup).close();
            backup.deleteDatabase("books_database");
            assertNull(books.getProgression(7001));

            backup.findViewById(R.id.layoutRestore).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.btnRestore));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(TestApp.await(() -> books.getProgression(7001) != null));
            assertEquals(0.5, new JSONObject(books.getProgression(7001)).getJSONObject("locations").getDouble("totalProgression"), 1e-9);
        } finally {
            EventBus.getDefault().unregister(RuntimeEnvironment.getApplication()); // no restart (Runtime.exit) later
        }
    }


    /** Signs in, opens the backup screen from the Account tab, connects Drive and taps "back up now". */
    private static String backUpNow() throws Exception {
        connectDrive("{}", "reader@example.com").findViewById(R.id.layoutDoBackup).performClick();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Starts with this Firestore seed, signs in, opens the backup screen from the Account tab and connects Drive. */
    private static BackupActivity connectDrive(String firestore, String email) throws Exception {
        TestApp.seed("{\"firestore\": " + firestore + ", \"remoteConfig\": {\"common_config\": \"{\\\"SETTING_ENABLE_REALTIME_DB\\\": true}\"}}");
        MainActivity main = Steps.start("SETTING_ENABLE_REALTIME_DB");
        WorkManagerTestInitHelper.initializeTestWorkManager(main,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        View tab = Steps.openAccount(main);
        Steps.signIn(main, tab, email);
        BackupActivity backup = openBackup(main, tab);

        backup.findViewById(R.id.layoutSignInGoogle).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.btnSignIn));
        ShadowActivity.IntentForResult picker = shadowOf(backup).getNextStartedActivityForResult();
        backup.onActivityResult(picker.requestCode, Activity.RESULT_OK, picker.intent); // the account chosen
        assertTrue(TestApp.await(() -> DriveServiceHelper.getInstance().isSignIn()));
        return backup;
    }

    /** An upload that fails (no Drive server answers) records no backup. */
    @Test
    public void failedUploadRecordsNoBackup() throws Exception {
        startDrive();
        drive.stop();
        backUpNow();
        // The worker lets go of its lock once it hands the zip to the upload; a lock still held
        // when this test ends would refuse the next test's backup.
        assertTrue(TestApp.await(() -> BackupWorker.progressPercent.get() == 100 && !BackupWorker.BACKUP_LOCK.get()));
        Steps.settle();
        File database = new File(MainActivity.mainActivityInstance.getFilesDir(), "firebase_database/tamarind-main.json");
        assertFalse(Steps.read(database).contains("\"backups\""));
    }

    /** The daily job (as WorkManager runs it) backs up once; its second run the same day is skipped. */
    @Test
    public void dailyBackupRunsOncePerDay() throws Exception {
        File driveDir = startDrive();
        BackupActivity backup = connectDrive("{}", "reader@example.com");
        String uid = UserService.getInstance().getCurrentUser().getId();
        new StateRepository(backup).save(new RealmState("BACKUP_AUTO_DAILY_ENABLE_" + uid, "true"));
        File uploads = new File(driveDir, "reader@example.com");

        assertEquals(ListenableWorker.Result.success(), dailyJob(backup).doWork());
        assertTrue(TestApp.await(() -> uploads.listFiles() != null && uploads.listFiles().length > 0
                && !BackupWorker.BACKUP_LOCK.get()));
        // The run recorded "ran today"; wait for it before the second run.
        assertTrue(TestApp.await(() -> new StateRepository(backup).isExists("BACKUP_AUTO_DAILY_HAS_RUN_"
                + DateTimeUtils.formatTime(System.currentTimeMillis(),
                Const.YYYYMMDD) + "_" + uid)));
        int uploaded = uploads.listFiles().length;

        assertEquals(ListenableWorker.Result.success(), dailyJob(backup).doWork());
        assertFalse(BackupWorker.BACKUP_LOCK.get());
        Steps.settle();
        assertEquals(uploaded, uploads.listFiles().length);
    }

    /** With daily backup left off, the daily job backs up nothing. */
    @Test
    public void dailyBackupOffSkipsTheDailyJob() throws Exception {
        File driveDir = startDrive();
        BackupActivity backup = connectDrive("{}", "reader@example.com");

        assertEquals(ListenableWorker.Result.success(), dailyJob(backup).doWork());
        Steps.settle();
        assertFalse(BackupWorker.BACKUP_LOCK.get());
        assertNull(new File(driveDir, "reader@example.com").listFiles());
    }

    private static BackupWorker dailyJob(Activity context) {
        return TestWorkerBuilder.from(context, BackupWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(new Data.Builder().putBoolean(BackupWorker.IS_AUTO_JOB, true).build()).build();
    }

    /** Opens the backup screen from the Account tab; it binds its views once the latest backup is looked up. */
    private static BackupActivity openBackup(MainActivity main, View tab) {
        tab.findViewById(R.id.layoutBackupRestore).performClick();
        BackupActivity backup = Steps.next(main, BackupActivity.class);
        assertTrue(TestApp.await(() -> backup.findViewById(R.id.layoutSignInGoogle).hasOnClickListeners()));
        return backup;
    }

    private static DialogFragment openMenu(BackupActivity backup) {
        backup.findViewById(R.id.layoutSetting).performClick();
        TestApp.idle();
        return (DialogFragment) backup.getSupportFragmentManager().findFragmentByTag("backupBottomDialog");
    }

    /** The rename dialog rebuilt by the system, as on rotation, shows the backup's name and takes a new one. */
    @Test
    public void renameDialogRecreatedByRotationKeepsTheBackup() throws Exception {
        UserBackup userBackup = new UserBackup();
        userBackup.setId("k1");
        userBackup.setName("Before the trip");
        View dialog = TestApp.recreated(host -> new UpdateBackupnameDialog(host, userBackup), "updateBackupnameDialog").getView();
        TextView name = ((TextInputLayout) dialog.findViewById(R.id.txtName)).getEditText();
        assertEquals("Before the trip", name.getText().toString());
        name.setText("After the trip");
        dialog.findViewById(R.id.layoutSend).performClick();
        Steps.settle();
    }
}
