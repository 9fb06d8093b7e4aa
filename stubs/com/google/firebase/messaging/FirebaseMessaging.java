/*
 * Stand-in for Firebase Cloud Messaging (the served library gets its token from Google's messaging
 * servers through Play services, which cannot be had here). This install's token is made once (random)
 * and kept with the subscribed topics in files/firebase_messaging.json of the app's own storage, so
 * every later start answers the same token. A new token is handed, after the caller's turn on the main
 * thread, to onNewToken of the service that the manifest registers for com.google.firebase.MESSAGING_EVENT.
 * Pushes are not received here: a test hands a RemoteMessage to the service's onMessageReceived.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StubContext;
import com.google.firebase.StubSeed;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private static class Store {
        String token;
        Set<String> topics = new LinkedHashSet<>();
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        Context app = StubContext.get();
        Store store = load(app);
        if (store.token == null) {
            store.token = UUID.randomUUID().toString();
            save(app, store);
            String token = store.token;
            new Handler(Looper.getMainLooper()).post(() -> newToken(app, token));
        }
        return Tasks.forResult(store.token);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        Context app = StubContext.get();
        Store store = load(app);
        store.topics.add(topic);
        save(app, store);
        return Tasks.forResult(null);
    }

    private static void newToken(Context app, String token) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (ResolveInfo service : app.getPackageManager().queryIntentServices(event, 0)) {
            try {
                FirebaseMessagingService receiver = (FirebaseMessagingService) Class.forName(service.serviceInfo.name).getDeclaredConstructor().newInstance();
                receiver.newToken(app, token);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Store load(Context app) {
        JsonElement stored = StubSeed.readJson(file(app));
        return stored == null ? new Store() : new Gson().fromJson(stored, Store.class);
    }

    private static void save(Context app, Store store) {
        StubSeed.writeJson(file(app), store);
    }

    private static File file(Context app) {
        return new File(app.getFilesDir(), "firebase_messaging.json");
    }
}
