/*
 * Builds an interstitial-ad event from a string extras map and an object meta map. The static from
 * methods assemble extras keyed by OnShowRewardAdsEventConst and install both maps through the
 * setters, replacing the default empty maps.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class OnShowInterstitialAdsEvent {
    private Map<String, String> extras = new HashMap<>();
    private Map<String, Object> meta = new HashMap<>();

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, Object> meta) {
        this.meta = meta;
    }

    public static OnShowInterstitialAdsEvent from(
            String bookId,
            Chapter chapter
    ) {
        // Passing a null meta means getMeta returns null, not an empty map, for events built here.
        return from(bookId, chapter, null, null);
    }

    public static OnShowInterstitialAdsEvent from(
            String bookId,
            Chapter chapter,
            String quote,
            Map<String, Object> meta
    ) {
        Map<String, String> extras = new HashMap<>();
        // The BOOK_ID key is always present, even when bookId is null, since HashMap accepts null
        // values.
        extras.put(OnShowRewardAdsEventConst.BOOK_ID, bookId);
        if (chapter != null) {
            // The chapter is stored as the string JsonUtils.objectToJson returns; when chapter is
            // null, the CHAPTER key is omitted.
            extras.put(OnShowRewardAdsEventConst.CHAPTER, JsonUtils.objectToJson(chapter));
        }
        if (quote != null) {
            extras.put(OnShowRewardAdsEventConst.QUOTE, quote);
        }

        OnShowInterstitialAdsEvent event = new OnShowInterstitialAdsEvent();
        event.setExtras(extras);
        event.setMeta(meta);

        return event;
    }
}
