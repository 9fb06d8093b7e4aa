/*
 * Chooses which fullscreen ad type to show, or none. A quiet period comes first: if the stored
 * LAST_SHOW_ADS_TIME is more recent than the configured ads-off interval, no ad is chosen.
 * Otherwise the SETTING_FULLSCREEN_ADS config supplies parallel lists of ad type names and
 * weights, and RandomUtils.randomPercentage picks an index from the weights. Any failure along the
 * way falls back to none.
 */
package com.nortazo.tamarind.utils;

import android.util.Log;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.ads.FullscreenAdsEnum;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class FullscreenAdsUtils {

    @SuppressWarnings("unchecked")
    public static FullscreenAdsEnum random() {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if (stateRepository.isExists("LAST_SHOW_ADS_TIME")) {
                // The stored value is compared with currentTimeMillis, so it must be epoch
                // milliseconds; for example, last 1000, now 4000 and interval 5000 give 3000 <
                // 5000, so none is returned.
                long lastTime = Long.valueOf(stateRepository.getValueById("LAST_SHOW_ADS_TIME")).longValue();
                long now = System.currentTimeMillis();
                if ((now - lastTime) < ConfigCacheService.getSettingAdsOffIntervalMillis().longValue()) {
                    return FullscreenAdsEnum.none;
                }
            }
            // A missing config or key, or an unknown type name passed to valueOf, throws here and
            // ends in the catch, which returns none.
            Map<String, Object> config = (Map<String, Object>) ConfigCacheService.getSettingValue("SETTING_FULLSCREEN_ADS");
            List<String> adsTypes = (List<String>) config.get("adsType");
            List<Double> randomPercentage = (List<Double>) config.get("randomPercentage");
            List<FullscreenAdsEnum> ads = adsTypes.stream()
                    .map(it -> FullscreenAdsEnum.valueOf(it))
                    .collect(Collectors.toList());
            // Weights are truncated to int, so 12.9 counts as 12.
            List<Integer> percentages = randomPercentage.stream()
                    .map(it -> it.intValue())
                    .collect(Collectors.toList());
            int index = RandomUtils.randomPercentage(percentages.toArray(new Integer[0]));
            // The picker's index is used directly on ads, so both lists must share order; an
            // out-of-range index throws and is caught as none.
            if (index == -1) {
                return FullscreenAdsEnum.none;
            } else {
                return ads.get(index);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
        return FullscreenAdsEnum.none;
    }
}
