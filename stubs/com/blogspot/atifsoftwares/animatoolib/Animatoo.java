/* Stand-in for Animatoo (not served here): sets the activity transition with the platform's own animations. */
package com.blogspot.atifsoftwares.animatoolib;

import android.app.Activity;
import android.content.Context;

public final class Animatoo {
    public static final Animatoo INSTANCE = new Animatoo();

    /** The platform has no slide-in-from-right pair, so this fades. */
    public void animateSlideLeft(Context context) {
        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void animateSlideRight(Context context) {
        ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
