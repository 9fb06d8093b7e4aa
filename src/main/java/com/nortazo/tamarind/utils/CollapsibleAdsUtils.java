/*
 * Chooses a collapsible ad type from remote settings by weighted random selection. The
 * SETTING_COLLAPSIBLE_ADS map holds parallel lists of type names and weights, and the index drawn
 * from the weights picks the type at the same position.
 */
package com.nortazo.tamarind.utils;

import android.util.Log;

import com.nortazo.tamarind.model.ads.CollapsibleAdsEnum;
import com.nortazo.tamarind.service.ConfigCacheService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class CollapsibleAdsUtils {

    public static CollapsibleAdsEnum random() {
        try {
            Map<String, Object> settingCollapsibleAdsMap = (Map<String, Object>) ConfigCacheService.getSettingValue("SETTING_COLLAPSIBLE_ADS");

            List<String> listAdsType = (List<String>) settingCollapsibleAdsMap.get("adsType");
            List<Double> listRandomPercentage = (List<Double>) settingCollapsibleAdsMap.get("randomPercentage");

            List<CollapsibleAdsEnum> listAdsEnum = listAdsType.stream().map(adsType -> CollapsibleAdsEnum.valueOf(adsType)).collect(Collectors.toList());
            // Weights are truncated to whole numbers, so 33.9 becomes 33.
            Integer[] arrayRandomPercentage = listRandomPercentage.stream().map(randomPercentage -> randomPercentage.intValue()).collect(Collectors.toList()).toArray(new Integer[0]);

            Integer random = RandomUtils.randomPercentage(arrayRandomPercentage);
            // A result of -1 from the weighted draw means no type was chosen.
            if (random == -1) {
                return CollapsibleAdsEnum.none;
            }
            return listAdsEnum.get(random);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            return CollapsibleAdsEnum.none;
        }
    }

}
