/*
 * Event holding a string extras map and an object meta map. The one-argument constructor replaces
 * extras and keeps meta as a fresh empty map. The two-argument one replaces both, so meta is null
 * if null is passed.
 */
package com.nortazo.tamarind.model.event;

import java.util.HashMap;
import java.util.Map;

public class OnShowRewardAdsDoneEvent {
    private Map<String, String> extras = new HashMap<>();
    private Map<String, Object> meta = new HashMap<>();
     public OnShowRewardAdsDoneEvent(Map<String, String> extras) {
        this.extras = extras;
    }

    public OnShowRewardAdsDoneEvent(Map<String, String> extras, Map<String, Object> meta) {
        this.extras = extras;
        this.meta = meta;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }


}
