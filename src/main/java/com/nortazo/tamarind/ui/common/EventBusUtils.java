/*
 * Static wrappers around EventBus.getDefault(), so every caller posts to and registers on the same
 * bus.
 */
package com.nortazo.tamarind.ui.common;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts events on the default EventBus and (un)registers its subscribers.
 */
public final class EventBusUtils {

    private EventBusUtils() {
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    public static void register(Object subscriber) {
        // Checking first turns a repeated register into a no-op, since EventBus throws when an
        // already registered subscriber registers again.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }
}
