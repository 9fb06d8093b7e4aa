/*
 * Packages an activity, a full-screen ad type and a book id, optionally with a chapter, together
 * with two mutable maps for string extras and arbitrary metadata. Both maps start empty for each
 * instance, so getExtras and getMeta return live maps that callers can fill in place or replace
 * through the setters.
 */
package com.nortazo.tamarind.model.event;

import android.app.Activity;

import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.ads.FullscreenAdsEnum;

import java.util.HashMap;
import java.util.Map;

public class OnAskShowRewardAdsEvent {
    private Activity activity;
    private FullscreenAdsEnum adsType;
    private String bookId;
    /**
     * Stays null when the three-argument constructor is used.
     */
    private Chapter chapter;
    /**
     * Each instance starts with its own empty HashMap, so entries added through getExtras do not
     * reach other events unless one shared map is passed to setExtras.
     */
    private Map<String, String> extras = new HashMap<>();
    private Map<String, Object> meta = new HashMap<>();

    public OnAskShowRewardAdsEvent(Activity activity, FullscreenAdsEnum adsType, String bookId) {
        this.activity = activity;
        this.adsType = adsType;
        this.bookId = bookId;
    }

    public OnAskShowRewardAdsEvent(Activity activity, FullscreenAdsEnum adsType, String bookId, Chapter chapter) {
        this.activity = activity;
        this.adsType = adsType;
        this.bookId = bookId;
        this.chapter = chapter;
    }

    public Activity getActivity() {
        return activity;
    }

    public FullscreenAdsEnum getAdsType() {
        return adsType;
    }

    public String getBookId() {
        return bookId;
    }

    public Chapter getChapter() {
        return chapter;
    }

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
}
