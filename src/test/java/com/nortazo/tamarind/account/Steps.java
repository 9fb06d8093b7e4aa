package com.nortazo.tamarind.account;

import com.nortazo.tamarind.favourite.NewProcess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.impl.FirebaseConfigServiceImpl;
import com.nortazo.tamarind.ui.activity.backup.DriveServiceHelper;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Optional;

/** Steps the account tests share: the Account tab, the screen a tap starts, bounded waits. */
final class Steps {

    private Steps() {
    }

    /**
     * One JVM runs every test, and the app keeps in static fields what a new process starts
     * without: the tab fragments handed out as single instances, the last tab and the plan state.
     */
    static void newProcess() throws Exception {
        System.clearProperty("tamarind.google.account");
        NewProcess.reset();
        MainActivity.mainActivityInstance = null;
        NewProcess.set(SubscriptionPlanService.class, "INSTANCE", null);
        DriveServiceHelper.getInstance().clearData();
        SubscriptionPlanService.setRegisteredProduct(Optional.empty());
        SubscriptionPlanService.setInWhitelist(Optional.empty());
    }

    /**
     * Closes the dialogs left open on the main screen, while this test's looper runs: the next
     * test's start destroys this activity, and a dialog window cannot be removed from another looper.
     */
    static void closeDialogs() {
        if (MainActivity.mainActivityInstance != null) {
            close(MainActivity.mainActivityInstance.getSupportFragmentManager());
            ShadowLooper.idleMainLooper();
        }
    }

    private static void close(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            } else if (fragment.isAdded()) {
                close(fragment.getChildFragmentManager());
            }
        }
    }

    /** Starts the app and loads Remote Config's common_config, which the app reads once per process. */
    static MainActivity start(String settingKey) {
        for (int attempt = 0; !ConfigCacheService.hasSettingKey(settingKey); attempt++) {
            if (attempt == 3) {
                throw new AssertionError("common_config not loaded");
            }
            FirebaseConfigServiceImpl.firebaseRemoteConfig = null; // fetch this test's seed again
            ConfigCacheService.loadCommonConfig();
            TestApp.await(() -> ConfigCacheService.hasSettingKey(settingKey));
        }
        return TestApp.start();
    }

    /** Selects the Account tab and returns its view. */
    static View openAccount(MainActivity main) {
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_setting);
        TestApp.idle();
        return main.getSupportFragmentManager().findFragmentByTag("5").getView();
    }

    /** Starts, as Android would, the activity that the last tap asked for. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Signs in with Google from the Account tab: LoginActivity, the account picker, back to the tab. */
    static void signIn(MainActivity main, View tab, String email) {
        System.setProperty("tamarind.google.account", email); // the device's Google account
        tab.findViewById(R.id.layoutSignUp).performClick();
        LoginActivity login = Steps.next(main, LoginActivity.class);
        login.findViewById(R.id.signInButtonGoogle).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentSenderRequest request = shadowOf(login).getLastIntentSenderRequest();
        // What the account picker hands back: the account that this request offers.
        Intent picked = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        login.onActivityResult(request.requestCode, Activity.RESULT_OK, picked);
        assertTrue(TestApp.await(() -> FirebaseAuth.getInstance().getCurrentUser() != null && login.isFinishing()));
        TestApp.idle();
    }

    /**
     * Answers the image picker that the last tap started: the system picker hands it a content://
     * PNG of one colour, and the picker's result goes back to the screen, as Android sends it.
     */
    static void pickImage(Activity from, int color) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, started.intent).setup().get();
        Intent system = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, system.getAction());
        Uri image = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(picker.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(picker).receiveResult(system, Activity.RESULT_OK, new Intent().setData(image));
        assertTrue(picker.isFinishing());
        shadowOf(from).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestApp.idle();
    }

    /** Lets background work started by the last step finish (about 1 s). */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        TestApp.idle();
    }

    /** A file the stand-ins write, as text, or "" while it is missing. */
    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }
}
