/* Stand-in for Google Mobile Ads' AdSize (play-services-ads, not served). */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    private AdSize() {
    }

    /** An anchored banner for the given width (dp); no ad fills it here. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
