/*
 * Picks a Yandex banner height option at random from the cached setting
 * "SETTING_ADS_YANDEX_HEIGHT", pairing types with percentages by position and truncating the
 * percentages to ints. It falls back to r10 when the pick returns -1 or when anything throws, and
 * it logs the exception.
 */
package com.nortazo.tamarind.utils.yandex;

import android.util.Log;

import com.nortazo.tamarind.model.ads.YandexAdsHeightEnum;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.utils.RandomUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class BannerAdsHeightUtils {

    public static YandexAdsHeightEnum random() {

        try {
            Map<String, List> ads = (Map<String, List>) ConfigCacheService.getSettingValue("SETTING_ADS_YANDEX_HEIGHT");
            List<String> types = (List<String>) ads.get("type");
            List<Double> randomPercentages = (List<Double>) ads.get("randomPercentage");

            // Each type string must exactly match a YandexAdsHeightEnum constant name; otherwise
            // valueOf throws and the method returns r10.
            List<YandexAdsHeightEnum> adsHeights = types.stream().map(adsType -> YandexAdsHeightEnum.valueOf(adsType)).collect(Collectors.toList());
            int index = RandomUtils.randomPercentage(
                    randomPercentages.stream().map(randomPercentage -> randomPercentage.intValue()).collect(Collectors.toList()).toArray(new Integer[0]));

            if (index == -1) {
                return YandexAdsHeightEnum.r10;
            }

            // If there are more percentages than types, the index can fall past the end of
            // adsHeights; the exception is caught and r10 is returned.
            return adsHeights.get(index);

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }

        return YandexAdsHeightEnum.r10;
    }

}
