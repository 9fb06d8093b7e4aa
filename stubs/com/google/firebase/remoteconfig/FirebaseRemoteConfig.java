/*
 * Stand-in for Firebase Remote Config (not served here): the published values are the seed's
 * "remoteConfig" entries (an object or list entry is read as its JSON text). fetchAndActivate makes them
 * the active values; getString answers "" for a key that is not active, as the real one does without
 * defaults.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StubContext;
import com.google.firebase.StubSeed;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Context app = StubContext.get();
    private Map<String, String> active = new HashMap<>();

    /** The config of the running app; a new app (as in each Robolectric test) gets its own. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null || instance.app != StubContext.get()) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched = new HashMap<>();
        JsonObject seed = StubSeed.section("remoteConfig");
        if (seed != null) {
            for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
                fetched.put(entry.getKey(), entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString());
            }
        }
        boolean changed = !fetched.equals(active);
        active = fetched;
        return Tasks.forResult(changed);
    }

    public Task<Void> ensureInitialized() {
        return Tasks.forResult(null);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }
}
