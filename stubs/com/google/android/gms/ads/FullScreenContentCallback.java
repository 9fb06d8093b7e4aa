/* Stand-in for Google Mobile Ads' FullScreenContentCallback (play-services-ads, not served); never called, as no full-screen ad is ever loaded. */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
