/*
 * Decides on a background thread whether to request an interstitial ad when the app resumes. It
 * requires a non-null context, a true SETTING_ENABLE_ADS_RESUME_APP setting and an existing
 * SHOW_ADS_WHEN_RESUME_LOCK state record. It then posts OnShowInterstitialAdsEvent only when a
 * stored last-show time is older than the configured interval, and records the new time.
 */
package com.nortazo.tamarind.utils;

import android.content.Context;
import android.util.Log;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnShowInterstitialAdsEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.ui.common.EventBusUtils;

public final class ResumeAdsUtils {
    public static void checkShowAds(final Context context) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (context == null) {
                        return;
                    }
                    // A missing key means disabled. A present key whose value is null or not a
                    // Boolean throws, and that is only logged below.
                    final boolean isEnableShowAds = ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_RESUME_APP") ? (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_RESUME_APP") : false;
                    if (!isEnableShowAds) {
                        return;
                    }

                    // Uses the application context; the passed context is only checked for null.
                    StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    if (!repository.isExists("SHOW_ADS_WHEN_RESUME_LOCK")) {
                        return;
                    }

                    long now = System.currentTimeMillis();
                    // Without a stored last-show time nothing is posted and no time is written
                    // here, so this path stays idle until that record exists.
                    if (repository.isExists("LAST_SHOW_ADS_WHEN_RESUME_TIME")) {
                        String lastCheckingTimeStr = repository.getValueById("LAST_SHOW_ADS_WHEN_RESUME_TIME");
                        // A non-numeric stored value throws NumberFormatException, which is caught
                        // below, so no ad is requested.
                        long lastCheckingTime = Long.parseLong(lastCheckingTimeStr);
                        // show again only after the configured interval
                        final boolean needRecheck = (now - lastCheckingTime) > (Const.RESUME_ADS_SHOWING_INTERVAL_IN_MINUTES * Const._1_MINUTES);
                        if (needRecheck) {
                            EventBusUtils.post(new OnShowInterstitialAdsEvent());

                            // Saving the current time restarts the interval, so resumes within it
                            // post nothing.
                            repository.save(new RealmState("LAST_SHOW_ADS_WHEN_RESUME_TIME", String.valueOf(now)));
                        }
                    }
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: "+ex.getMessage(), ex);
                }
            }
        })).start();
    }
}
