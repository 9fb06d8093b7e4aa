/*
 * Stand-in for Firebase Cloud Messaging's message (see FirebaseMessaging), read from the Bundle of a
 * push: keys gcm.n.<name> or gcm.notification.<name> give the notification (there is one when "e" is
 * "1": title, body, image), the keys outside the gcm./google. ones and from, message_type and
 * collapse_key are the data.
 */
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!key.startsWith("gcm.") && !key.startsWith("google.") && !key.equals("from")
                    && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, bundle.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        return "1".equals(notificationValue("e")) ? new Notification() : null;
    }

    private String notificationValue(String name) {
        String value = bundle.getString("gcm.n." + name);
        return value != null ? value : bundle.getString("gcm.notification." + name);
    }

    public class Notification {
        public String getTitle() {
            return notificationValue("title");
        }

        public String getBody() {
            return notificationValue("body");
        }

        public Uri getImageUrl() {
            String image = notificationValue("image");
            return image == null ? null : Uri.parse(image);
        }
    }
}
