/* Stand-in for MPAndroidChart's Easing (not served here): the easing curves the chart animation uses. */
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {
    public interface EasingFunction extends TimeInterpolator {
    }

    public static final EasingFunction EaseInQuad = t -> t * t;
}
