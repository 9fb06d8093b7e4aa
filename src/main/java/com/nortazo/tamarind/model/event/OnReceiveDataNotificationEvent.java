package com.nortazo.tamarind.model.event;

import java.util.Map;

/**
 * The data payload of a push message that has no notification body.
 */
public class OnReceiveDataNotificationEvent {
    private Map<String, String> data;

    public OnReceiveDataNotificationEvent(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
