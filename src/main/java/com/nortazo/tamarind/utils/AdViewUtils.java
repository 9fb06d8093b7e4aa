/*
 * Builds AdMob ad requests and attaches a max_ad_content_rating network extra from the config
 * cache whenever that cached value is not blank. The map overload also copies every caller entry
 * into the same extras bundle after the rating, so a caller key named max_ad_content_rating
 * overrides the cached one.
 */
package com.nortazo.tamarind.utils;

import android.os.Bundle;

import com.nortazo.tamarind.service.ConfigCacheService;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class AdViewUtils {

    public static AdRequest defaultAdRequest() {
        Bundle extras = new Bundle();
        if (StringUtils.isNotBlank(ConfigCacheService.getMaxAdContentRating())) {
            extras.putString("max_ad_content_rating", ConfigCacheService.getMaxAdContentRating());
        }
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    public static AdRequest defaultAdRequest(Map<String, String> params) {
        Bundle extras = new Bundle();
        if (StringUtils.isNotBlank(ConfigCacheService.getMaxAdContentRating())) {
            extras.putString("max_ad_content_rating", ConfigCacheService.getMaxAdContentRating());
        }


        // Each entry is stored as a string extra for the AdMob adapter. A null map throws here
        // because the loop dereferences it.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }


        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }
}
