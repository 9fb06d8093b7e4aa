package com.nortazo.tamarind.utils;

import android.app.Activity;
import android.util.Log;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.event.OnDeleteHasReadingBookEvent;
import com.nortazo.tamarind.model.event.OnSaveLastAdsShowingTimeEvent;
import com.nortazo.tamarind.model.event.OnShowRewardAdsDoneEvent;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.collections4.MapUtils;

/**
 * Keeps one preloaded interstitial per ad unit in adsIds and shows a randomly chosen one. Callers
 * wait for OnShowRewardAdsDoneEvent before they continue.
 */
public final class InterstitialAdsUtils {
    public static final List<Integer> adsIds = Arrays.asList(R.string.tamarind_trung_gian, R.string.tamarind_trung_gian2,
            R.string.tamarind_trung_gian3, R.string.tamarind_trung_gian4);

    /**
     * Keyed by slot index into adsIds, not by resource id. A null value marks a slot whose load
     * failed or whose ad was already shown. A missing key means the load has not finished yet.
     */
    public static final Map<Integer, InterstitialAd> interstitialAds = new HashMap<>();
    public static final Random random = new Random();

    private static int randomIdx() {
        return random.nextInt(adsIds.size());
    }

    /**
     * Starts one asynchronous load per ad unit. Slots fill in as the callbacks arrive, so a show
     * right after this call usually finds nothing ready.
     */
    public static void initAds(Activity context) {
        for (int i = 0; i < adsIds.size(); i++) {
            createAds(context, i);
        }
    }

    /**
     * The callbacks capture idx, so each result lands in the slot that was requested.
     */
    private static void createAds(Activity context, int idx) {
        AdRequest adRequest = AdViewUtils.defaultAdRequest();

        Integer adsId = adsIds.get(idx);
        InterstitialAd.load(context, context.getResources().getString(adsId), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Log.i("ADS", "onAdLoaded");
                interstitialAds.put(idx, interstitialAd);

                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();

                        // A shown interstitial cannot be shown again, so the slot is cleared
                        // before it reloads. The reload uses MainActivity.mainActivityInstance
                        // because the activity passed in may be gone by then.
                        interstitialAds.put(idx, null);

                        createAds(MainActivity.mainActivityInstance, idx);
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("ADS", "onAdFailedToLoad " + loadAdError.getMessage());

                interstitialAds.put(idx, null);
            }
        });
    }

    public static void randomShowAds(Map<String, String> extra, Map<String, Object> metas) {
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extra, metas));
                return;
            }
            if (SubscriptionPlanService.hasRegistered()) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extra, metas));
                return;
            }

            InterstitialAd currentAds;

            int idx = randomIdx();

            // The map only holds slots whose load has completed. When it has fewer entries than
            // the drawn index, slot 0 is used instead. For example, with 2 entries and idx 3, slot
            // 0 is read.
            if (idx < interstitialAds.size()) {
                currentAds = interstitialAds.get(idx);
            } else {
                currentAds = interstitialAds.get(0);
            }

            if (currentAds != null) {
                currentAds.show(MainActivity.mainActivityInstance);

                currentAds.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();

                        postHandleShowAds(extra, metas);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);

                        postHandleShowAds(extra, metas);
                    }
                });
            } else {
                // No ad is ready, so report done at once rather than leave the caller waiting.
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extra, metas));
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
        } catch (Exception e) {
            // Any failure still reports done so the caller is not left waiting.
            EventBusUtils.post(new OnShowRewardAdsDoneEvent(extra, metas));

            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private static void postHandleShowAds(Map<String, String> extra, Map<String, Object> metas) {
        try {
            // OnDeleteHasReadingBookEvent and the done event are posted only when extra carries
            // BOOK_ID. The last-shown-time event is posted in every case.
            if (MapUtils.getString(extra, "BOOK_ID") != null) {
                String bookId = MapUtils.getString(extra, "BOOK_ID");

                EventBusUtils.post(new OnDeleteHasReadingBookEvent(bookId));

                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extra, metas));
            }

            EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
