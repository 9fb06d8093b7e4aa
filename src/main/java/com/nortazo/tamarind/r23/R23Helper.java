/*
 * Keeps one process-wide helper that registers a reader result launcher on a ComponentActivity and
 * hands it out to callers. onCreate must run while the activity is being created, before it
 * starts, because registerForActivityResult requires this. onDestroy clears both references so the
 * activity is not held after it ends. getResultLauncher returns null before onCreate and after
 * onDestroy.
 */
package com.nortazo.tamarind.r23;

import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import org.readium.r2.testapp.reader.ReaderActivityContract;

public class R23Helper {

    private static R23Helper INSTANCE = new R23Helper();

    private ComponentActivity activity;
    private ActivityResultLauncher<ReaderActivityContract.Arguments> resultLauncher;

    public static R23Helper getInstance() {
        return INSTANCE;
    }

    private R23Helper() {
    }

    public void onCreate(ComponentActivity activity) {
        this.activity = activity;
        resultLauncher =
                activity.registerForActivityResult(new ReaderActivityContract(), new ActivityResultCallback<ReaderActivityContract.Arguments>() {
                    @Override
                    public void onActivityResult(ReaderActivityContract.Arguments intentArgs) {
                        Log.d("TAMARIND", "Return from r23");
                    }
                });
    }

    public void onDestroy() {
        resultLauncher = null;
        activity = null;
    }

    public ActivityResultLauncher<ReaderActivityContract.Arguments> getResultLauncher() {
        return resultLauncher;
    }

}
