package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.Notification;

/**
 * A notification the user opened, so it can be marked as read.
 */
public class OnOpenNotificationEvent {
    private Notification notification;

    public OnOpenNotificationEvent(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }
}
