/*
 * Event pairing an Activity with a string map. The no-argument constructor leaves both null, so
 * handlers must null-check getActivity and getData.
 */
package com.nortazo.tamarind.model.event;

import android.app.Activity;

import java.util.Map;

public class OnSubscriptionPlanRequiredEvent {
    private Activity activity;
    private Map<String, String> data;

    public OnSubscriptionPlanRequiredEvent() {

    }

    public OnSubscriptionPlanRequiredEvent(Activity activity, Map<String, String> data) {
        this.activity = activity;
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Activity getActivity() {
        return activity;
    }
}
