/*
 * Detects a change of screen orientation by comparing the current configuration orientation with
 * the one stored by the previous checkAndSet call. Once they differ, isRotating returns true;
 * nothing here sets the flag back.
 */
package com.nortazo.tamarind.utils;

import android.content.Context;
import android.util.Log;

public final class UIOrientationUtils {

    private static boolean rotating = false;

    private static int prevOrientation = 0;

    public static void checkAndSet(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            int orientation = ctx.getResources().getConfiguration().orientation;
            // A stored 0 means no orientation has been recorded yet, so the first call only saves
            // the value.
            if (prevOrientation != 0 && prevOrientation != orientation) {
                // orientation has changed
                rotating = true;
            }
            prevOrientation = orientation;
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static boolean isRotating() {
        return rotating;
    }
}
