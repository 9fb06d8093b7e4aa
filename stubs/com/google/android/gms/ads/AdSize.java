/* Stand-in for Google Mobile Ads' AdSize (play-services-ads, not served). */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An anchored banner: the given width (dp), 15% of the screen height, kept within 50..90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return new AdSize(width, Math.max(50, Math.min(90, Math.round(m.heightPixels / m.density * 0.15f))));
    }
}
