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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.MapUtils;

public final class RewardAdsUtils {

    public RewardAdsUtils() {
    }

    /**
     * Positions in this list are the keys of rewardedAds, so slot 0 is tamarind_tang_tuong.
     */
    public static final List<Integer> adsIds = Arrays.asList(R.string.tamarind_tang_tuong, R.string.tamarind_tang_tuong2, R.string.tamarind_tang_tuong3, R.string.tamarind_tang_tuong4);
    /**
     * Keyed by position in adsIds. A key is absent until its first load finishes, and maps to null
     * after a failed load or once its ad is used.
     */
    public static final Map<Integer, RewardedAd> rewardedAds = new HashMap<>();
    public static final Random random = new Random();

    /**
     * Set by onUserEarnedReward and reset on dismissal; the dismiss callback uses it to tell a
     * completed view from an abandoned one.
     */
    public static AtomicBoolean isEarnedReward = new AtomicBoolean(false);

    private static int randomIdx() {
        int idx = random.nextInt(adsIds.size());
        return idx;
    }

    /**
     * Starts one load per ad unit. Loads finish later, so rewardedAds may be only partly filled
     * when randomShowAds runs.
     */
    public static void initAds(final Activity activity) {
        for (int idx = 0; idx < adsIds.size(); idx++) {
            createAds(activity, idx);
        }
    }

    /**
     * The callbacks store into rewardedAds under idx, replacing any earlier ad in that slot.
     */
    private static void createAds(final Activity activity, int idx) {
        AdRequest adRequest = AdViewUtils.defaultAdRequest();

        Integer adsId = adsIds.get(idx);
        RewardedAd.load(activity, activity.getResources().getString(adsId),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("ADS", "onAdFailedToLoad " + loadAdError.getMessage());
                        rewardedAds.put(idx, null);
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        Log.d("ADS", "Ad was loaded.");
                        rewardedAds.put(idx, ad);
                    }
                });
    }

    public static void randomShowAds(Map<String, String> extras, Map<String, Object> meta) {
        try {
            // Both early exits post the done event at once, so callers proceed without an ad.
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            if (SubscriptionPlanService.hasRegistered()) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            final int idx = RewardAdsUtils.randomIdx();
            // size() counts slots whose load has finished, successful or not, and any idx not
            // below it falls back to slot 0. For example, with only slots 0 and 1 reported, a
            // drawn idx of 3 shows slot 0.
            final int slot = idx < rewardedAds.size() ? idx : 0;
            RewardedAd rewardAds;
            if (idx < rewardedAds.size()) {
                rewardAds = RewardAdsUtils.rewardedAds.get(idx);
            } else {
                rewardAds = RewardAdsUtils.rewardedAds.get(0);
            }

            if (rewardAds != null) {
                // The ad is shown on mainActivityInstance, not on the activity that was passed to
                // initAds.
                rewardAds.show(MainActivity.mainActivityInstance, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        Log.d("ADS", "The user earned the reward.");
                        rewardItem.getAmount();
                        rewardItem.getType();

                        // Records the reward for the dismiss callback, which decides from it
                        // whether to post the done event.
                        isEarnedReward.set(true);
                        postHandleShowAds(extras);

                        // A RewardedAd can be shown only once, so the slot is cleared and a fresh
                        // ad loaded.
                        rewardedAds.put(slot, null);
                        createAds(MainActivity.mainActivityInstance, slot);
                    }
                });

                rewardAds.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // Only a rewarded view posts the done event and asks for the last ad time
                        // to be saved. Closing early posts no done event and only reloads the
                        // slot.
                        if (isEarnedReward.get()) {
                            EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                            isEarnedReward.set(false);

                            EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());
                        } else {
                            rewardedAds.put(slot, null);
                            createAds(MainActivity.mainActivityInstance, slot);
                        }
                    }
                });
            } else {
                // With no ad ready, completion is reported at once so the user is not held up.
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                Log.d("TAG", "The reward ad wasn't ready yet.");
            }
        } catch (Exception ex) {
            // Any failure still posts the done event so the caller's flow continues.
            EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Handler after show Ads
     */
    private static void postHandleShowAds(Map<String, String> extras) {
        try {
            // MapUtils.getString returns null for a null map or a missing key, so the event is
            // posted only when extras carry a BOOK_ID.
            if (MapUtils.getString(extras, "BOOK_ID") != null) {
                String bookId = MapUtils.getString(extras, "BOOK_ID");
                EventBusUtils.post(new OnDeleteHasReadingBookEvent(bookId));
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

}
