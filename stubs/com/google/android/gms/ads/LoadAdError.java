/* Stand-in for Google Mobile Ads' LoadAdError (play-services-ads, not served): every load here ends in one ("No fill."). */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
