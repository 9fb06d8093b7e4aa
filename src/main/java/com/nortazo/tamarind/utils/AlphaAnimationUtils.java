/*
 * Plays a brief fade from full to 80% opacity on a view as tap feedback. Any exception from
 * starting the animation is logged rather than thrown.
 */
package com.nortazo.tamarind.utils;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

public class AlphaAnimationUtils {

    private static AlphaAnimation getAlphaAnimation() {
        return new AlphaAnimation(1F, 0.8F);
    }

    public static void start(View view) {
        try {
            view.startAnimation(getAlphaAnimation());
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
