/* Stand-in for Google Mobile Ads' NativeAd (play-services-ads, not served); none is ever loaded. */
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
