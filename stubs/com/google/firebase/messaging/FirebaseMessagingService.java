/* Stand-in for Firebase Cloud Messaging's service (see FirebaseMessaging): the app's subclass gets new tokens and messages. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A new token for the service the manifest registers, made here as the system would make it. */
    void newToken(Context app, String token) {
        attachBaseContext(app);
        onNewToken(token);
    }
}
