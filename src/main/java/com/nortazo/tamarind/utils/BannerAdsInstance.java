/*
 * Loads an anchored adaptive AdMob banner into a given FrameLayout. A constructor resolves the ad
 * unit id either from a string resource or from a random pick among four home banner ids. setup
 * adds a fresh AdView and waits for the container's first global layout, so its width is known,
 * before loadBanner sizes the banner and sends the request. When collapsible is on and
 * CollapsibleAdsUtils.random() returns collapsible, the request carries a collapsible position and
 * a new random request id.
 */
package com.nortazo.tamarind.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.ads.CollapsibleAdsEnum;
import com.nortazo.tamarind.model.ads.CollapsibleType;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BannerAdsInstance {

    /**
     * Ad unit string resources for the home banner; the collapsible-only constructor picks one of
     * them at random.
     */
    public static final List<Integer> adsIds = Arrays.asList(new Integer[]{R.string.tamarind_home_banner1, R.string.tamarind_home_banner2, R.string.tamarind_home_banner3, R.string.tamarind_home_banner4});
    public static final Random random = new Random();

    private Activity activity;
    private AdView adView;
    private FrameLayout adContainerView;
    private String adUnitId;

    /**
     * The layout listener stays registered and fires on every layout pass, so this flag makes only
     * the first pass load the banner.
     */
    private boolean initialLayoutComplete = false;
    private boolean collapsible = false;
    /**
     * Stays bottom unless the five-argument constructor sets it; its enum name becomes the value
     * of the collapsible extra.
     */
    private CollapsibleType collapsibleType = CollapsibleType.bottom;

    public BannerAdsInstance(Activity activity, FrameLayout adContainerView, int adUnitIdResId) {
        this.activity = activity;
        this.adContainerView = adContainerView;
        adUnitId = activity.getResources().getString(adUnitIdResId);
    }

    public BannerAdsInstance(Activity activity, FrameLayout adContainerView, int adUnitIdResId, boolean collapsible) {
        this.activity = activity;
        this.adContainerView = adContainerView;
        this.collapsible = collapsible;
        adUnitId = activity.getResources().getString(adUnitIdResId);
    }

    public BannerAdsInstance(Activity activity, FrameLayout adContainerView, int adUnitIdResId, boolean collapsible, CollapsibleType collapsibleType) {
        this.activity = activity;
        this.adContainerView = adContainerView;
        this.collapsible = collapsible;
        this.collapsibleType = collapsibleType;
        adUnitId = activity.getResources().getString(adUnitIdResId);
    }

    /**
     * Uses a randomly chosen home banner ad unit.
     */
    public BannerAdsInstance(Activity activity, FrameLayout adContainerView, boolean collapsible) {
        this.activity = activity;
        this.adContainerView = adContainerView;
        this.collapsible = collapsible;
        int idx = randomIdx();
        adUnitId = activity.getResources().getString(adsIds.get(idx));
    }

    /**
     * Returns an index from 0 to adsIds.size()−1, which is 0 to 3 for the four home banners.
     */
    private static int randomIdx() {
        return random.nextInt(adsIds.size());
    }

    public void setup() {
        try {
            adView = new AdView(activity);
            adContainerView.addView(adView);
            adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        if (initialLayoutComplete) {
                            return;
                        }
                        initialLayoutComplete = true;
                        loadBanner();
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void loadBanner() {
        adView.setAdUnitId(adUnitId);
        AdSize adSize = getAdSize(activity);
        adView.setAdSize(adSize);

        Map<String, String> params = new HashMap<String, String>();
        // The second check lets CollapsibleAdsUtils decide per request whether this banner
        // actually asks to be collapsible. The extras are then merged with the content-rating
        // extra by AdViewUtils.
        if (collapsible && CollapsibleAdsEnum.collapsible.equals(CollapsibleAdsUtils.random())) {
            params.put("collapsible", collapsibleType.name());
            params.put("collapsible_request_id", UUID.randomUUID().toString());
        }

        AdRequest adRequest = AdViewUtils.defaultAdRequest(params);
        adView.loadAd(adRequest);
    }

    /**
     * Starts from the screen width. On API 30 and above it uses the container's width instead,
     * falling back to the current window bounds while the container still measures 0. The pixel
     * width is then converted to dp, for example 1080 px at density 2.75 gives 392 dp.
     */
    private AdSize getAdSize(Activity activity) {
        float adWidthPixels = UIUtils.getScreenWidth(activity == null ? MainActivity.mainActivityInstance : activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            adWidthPixels = adContainerView.getWidth();
            if (adWidthPixels == 0) {
                adWidthPixels = bounds.width();
            }
        }
        float density = activity.getResources().getDisplayMetrics().density;
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }
}
