package com.nortazo.tamarind;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Test helpers: the seed that the Firebase stand-ins load at first start, and the app started
 * from its launcher as Android starts it.
 */
public final class TestApp {

    private static ActivityController<MainActivity> last;

    private TestApp() {
    }

    /** Names a seed file holding this JSON ({"firestore": ..., "database": ..., "remoteConfig": ...}). */
    public static void seed(String json) throws Exception {
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("tamarind.seed", file.getAbsolutePath());
    }

    /** Launches the manifest's launcher activity and lets the start-up run. */
    public static MainActivity start() {
        // The tab fragments are process-wide singletons: the activity of an earlier test must be
        // destroyed, which frees them, before a new MainActivity can add them again.
        stop();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        last = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = last.get();
        idle();
        return activity;
    }

    /** The controller of the started main screen, or null. */
    public static ActivityController<MainActivity> controller() {
        return last;
    }

    /** Destroys the started main screen, as the end of its process does. */
    public static void stop() {
        if (last != null) {
            last.pause().stop().destroy();
            last = null;
        }
    }

    /** Runs what is due on the main looper, including delayed start-up work up to 15 s. */
    public static void idle() {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    /** Lets background threads and the main looper run until the condition holds (at most 10 s). */
    public static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /**
     * Shows the dialog that make builds for a bare host, rebuilds the host as a rotation does, and
     * returns the dialog that the system re-created (its activity is the new host).
     */
    public static DialogFragment recreated(Function<AppCompatActivity, DialogFragment> make, String tag) {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        make.apply(host.get()).show(host.get().getSupportFragmentManager(), tag);
        idle();
        host.recreate();
        idle();
        return (DialogFragment) host.get().getSupportFragmentManager().findFragmentByTag(tag);
    }
}
