/*
 * Holds the ACTIVITY key string for ad-event meta maps.
 */
package com.nortazo.tamarind.model.event;

public final class OnShowRewardAdsEventMetaConst {
    public static final String ACTIVITY = "ACTIVITY";
}
