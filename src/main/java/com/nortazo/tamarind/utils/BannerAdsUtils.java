/*
 * Picks an ad platform at random from the cached setting "SETTING_ADS_PLATFORM_RANDOM", weighting
 * each listed type by the percentage at the same position. It falls back to admob when the pick
 * returns -1 or when any step throws, and it logs the exception.
 */
package com.nortazo.tamarind.utils;

import android.util.Log;

import com.nortazo.tamarind.model.ads.AdsPlatformEnum;
import com.nortazo.tamarind.service.ConfigCacheService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class BannerAdsUtils {

    public static AdsPlatformEnum random() {

        try {
            Map<String, List> ads = (Map<String, List>) ConfigCacheService.getSettingValue("SETTING_ADS_PLATFORM_RANDOM");
            List<String> types = (List<String>) ads.get("type");
            List<Double> randomPercentages = (List<Double>) ads.get("randomPercentage");

            // Types and percentages are paired by list position, and each type string must exactly
            // match an AdsPlatformEnum constant name; otherwise valueOf throws and the method
            // returns admob.
            List<AdsPlatformEnum> adsPlatforms = types.stream().map(adsType -> AdsPlatformEnum.valueOf(adsType)).collect(Collectors.toList());
            // Each percentage is truncated by intValue before the weighted pick, so 33.7 counts as
            // 33 and 0.9 counts as 0.
            int index = RandomUtils.randomPercentage(
                    randomPercentages.stream().map(randomPercentage -> randomPercentage.intValue()).collect(Collectors.toList()).toArray(new Integer[0]));

            if (index == -1) {
                return AdsPlatformEnum.admob;
            }

            // If the percentage list is longer than the type list, the picked index can fall past
            // the end of adsPlatforms; the resulting exception is caught and admob is returned.
            return adsPlatforms.get(index);

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }

        return AdsPlatformEnum.admob;
    }

}
