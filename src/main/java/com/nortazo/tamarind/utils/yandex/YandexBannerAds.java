/*
 * Loads one Yandex inline banner into a supplied BannerAdView once its container has been laid
 * out. setup registers a one-shot global layout listener. When it fires, getAdSize computes the
 * width in dp from the container (or the screen) and a maximum height as a fraction of screen
 * height, and loadBannerAd configures the view, attaches an event listener and requests an ad.
 * mBannerAd holds the loaded view, which the listener destroys when the ad is clicked or when it
 * loads after the activity is gone.
 */
package com.nortazo.tamarind.utils.yandex;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.nortazo.tamarind.MainActivity;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class YandexBannerAds {


    /**
     * Default height cap: 0.1 means at most 10% of the screen height in dp.
     */
    public static float MAX_HEIGHT_RATIO_10_PER_100 = 0.1f;

    /**
     * Stays null until the first layout callback has started loading; afterwards it refers to the
     * same object as adView.
     */
    private BannerAdView mBannerAd = null;
    private Activity activity;
    private LinearLayout adContainerView;
    private BannerAdView adView;
    private String adUnitId;

    private float maxHeightRatio = MAX_HEIGHT_RATIO_10_PER_100;


    public YandexBannerAds(Activity activity, LinearLayout adContainerView, BannerAdView adView, int resourceId) {

        this.activity = activity;
        this.adContainerView = adContainerView;
        this.adView = adView;
        // The ad unit id is read from a string resource once, so activity must be non-null here.
        this.adUnitId = activity.getResources().getString(resourceId);

    }


    /**
     * maxHeightRatio is the fraction of screen height allowed for the banner, e.g. 0.15 for 15%.
     */
    public YandexBannerAds(Activity activity, LinearLayout adContainerView, BannerAdView adView, int resourceId, float maxHeightRatio) {
        this(activity, adContainerView, adView, resourceId);
        this.maxHeightRatio = maxHeightRatio;
    }


    /**
     * Each call registers another listener, and each listener triggers its own ad load, so this is
     * meant to be called once per container.
     */
    public void setup() {

        try {
            // Wait for `adContainerView` to be measured before calling `loadBannerAd()`.
            adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    try {
                        // Remove the listener
                        adContainerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Load the ad
                        mBannerAd = loadBannerAd(getAdSize());
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }

                }

            });
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }

    }


    /**
     * Returns the same adView passed to the constructor, after the request has been started;
     * results arrive through the listener.
     */
    private BannerAdView loadBannerAd(final BannerAdSize adSize) {

        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        adView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                // An ad that finishes loading after the activity has been destroyed is freed
                // immediately.
                if (activity.isDestroyed()) {
                    if (mBannerAd != null) {
                        mBannerAd.destroy();
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(final AdRequestError adRequestError) {
            }

            @Override
            public void onAdClicked() {
                try {
                    // The banner is destroyed after the first click; if mBannerAd is still null,
                    // the resulting exception is caught and logged.
                    mBannerAd.destroy();
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }

            @Override
            public void onLeftApplication() {

            }

            @Override
            public void onReturnedToApplication() {

            }

            @Override
            public void onImpression(final ImpressionData impressionData) {
            }
        });

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        return adView;
    }


    /**
     * Example: a 1080x2340 px screen at density 2.75 gives height round(850.9)=851 dp. With the
     * container unmeasured, the width is round(392.7)=393 dp, and the maximum height is
     * (int)(851*0.1)=85 dp.
     */
    private BannerAdSize getAdSize() {

        Activity activity = this.activity == null ? MainActivity.mainActivityInstance : this.activity;

        // Determine the container width (or screen width) to use for the ad width.
        final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        final float widthPixels = displayMetrics.widthPixels;
        final float heightPixels = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        final int height = Math.round(heightPixels / density);

        final int adWidth;
        final float outerWidth = adContainerView.getWidth();

        // A width of 0 means the container has not been measured yet, so the full screen width is
        // used instead.
        if (outerWidth == 0) {
            adWidth = Math.round(widthPixels / density);
        } else {
            adWidth = Math.round(outerWidth / density);
        }

        // The int cast truncates, so 85.1 dp becomes 85.
        return BannerAdSize.inlineSize(activity, adWidth, (int) (height * this.maxHeightRatio));

    }


}
