/* Stand-in for Google Mobile Ads' banner AdView (play-services-ads, not served): an empty FrameLayout (no height while empty, like the real view) that never gets an ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /** No ad is filled; the code sets no AdListener on banners, so the view just stays empty. */
    public void loadAd(AdRequest request) {
    }
}
