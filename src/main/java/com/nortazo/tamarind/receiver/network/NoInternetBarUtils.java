/*
 * Shows or hides a bar view, optionally sliding it in or out from the bottom, and logs any failure
 * instead of throwing.
 */
package com.nortazo.tamarind.receiver.network;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.nortazo.tamarind.R;

public class NoInternetBarUtils {

    public static void toggleNoInternetBar(Context context, View view, boolean visible, boolean animated) {
        try {
            if (animated) {
                if (visible) {
                    view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.enter_from_bottom));
                } else {
                    view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.exit_to_bottom));
                }
            }
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            // Any exception, including a missing animation resource, is swallowed here after being
            // logged at debug level.
            Log.d("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
