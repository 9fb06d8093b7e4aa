/*
 * Stand-in for Firebase Realtime Database (not served here): one JSON tree per database, in process, kept
 * in files/firebase_database/<name>.json of the app's own storage. <name> is the first label of the URL's
 * host (https://tamarind-keyword.firebaseio.com -> "tamarind-keyword"), "default" when there is no URL.
 * At first start (no file yet) the tree is the seed's "database" entry under <name> or under the full URL.
 * Values are Map, List, String, Boolean, Long or Double; nulls and empty maps are not kept. Listeners get
 * their snapshot on the main thread, first at once and then after each write that changes their node.
 */
package com.google.firebase.database;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.StubContext;
import com.google.firebase.StubSeed;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();
    private static Context app;
    private final File file;
    private Object root;
    private final List<Watch> watches = new ArrayList<>();

    private FirebaseDatabase(String url, String name) {
        file = new File(app.getFilesDir(), "firebase_database/" + name + ".json");
        if (file.exists()) {
            root = norm(StubSeed.plain(StubSeed.readJson(file)));
        } else {
            JsonObject seed = StubSeed.section("database");
            root = seed == null ? null : norm(StubSeed.plain(seed.has(name) ? seed.get(name) : seed.get(String.valueOf(url))));
        }
    }

    /** The databases of the running app; a new app (as in each Robolectric test) gets its own. */
    public static synchronized FirebaseDatabase getInstance(String url) {
        if (app != StubContext.get()) {
            INSTANCES.clear();
            app = StubContext.get();
        }
        String name = url == null ? "default" : Uri.parse(url).getHost().split("\\.")[0];
        FirebaseDatabase db = INSTANCES.get(name);
        if (db == null) {
            INSTANCES.put(name, db = new FirebaseDatabase(url, name));
        }
        return db;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return norm(node);
    }

    /** Writes each path's value at once, then stores the tree and tells the listeners. */
    synchronized void write(Map<List<String>, Object> values) {
        for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
            root = put(root, entry.getKey(), 0, norm(entry.getValue()));
        }
        StubSeed.writeJson(file, root);
        for (Watch watch : watches) {
            watch.check();
        }
    }

    synchronized void watch(List<String> path, ValueEventListener value, ChildEventListener child) {
        Watch watch = new Watch(path, value, child);
        watches.add(watch);
        watch.check();
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return ServerValue.resolve(value, node);
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<>();
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Deep copy in stored form: integral numbers as Long, no nulls, no empty maps or lists. */
    static Object norm(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = norm(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(norm(item));
            }
            return list.isEmpty() ? null : list;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        return value;
    }

    /** A listener on one node; last is what it was told so far (itself before the first call). */
    private class Watch {
        final List<String> path;
        final ValueEventListener value;
        final ChildEventListener child;
        Object last = this;

        Watch(List<String> path, ValueEventListener value, ChildEventListener child) {
            this.path = path;
            this.value = value;
            this.child = child;
        }

        void check() {
            Object now = read(path);
            Handler main = new Handler(Looper.getMainLooper());
            if (value != null) {
                if (!Objects.equals(now, last)) {
                    main.post(() -> value.onDataChange(new DataSnapshot(now)));
                }
            } else {
                Map<?, ?> before = last instanceof Map ? (Map<?, ?>) last : new HashMap<>();
                Map<?, ?> after = now instanceof Map ? (Map<?, ?>) now : new HashMap<>();
                String previous = null;
                for (Map.Entry<?, ?> entry : after.entrySet()) {
                    DataSnapshot snapshot = new DataSnapshot(entry.getValue());
                    String previousKey = previous;
                    if (!before.containsKey(entry.getKey())) {
                        main.post(() -> child.onChildAdded(snapshot, previousKey));
                    } else if (!before.get(entry.getKey()).equals(entry.getValue())) {
                        main.post(() -> child.onChildChanged(snapshot, previousKey));
                    }
                    previous = (String) entry.getKey();
                }
                for (Map.Entry<?, ?> entry : before.entrySet()) {
                    if (!after.containsKey(entry.getKey())) {
                        main.post(() -> child.onChildRemoved(new DataSnapshot(entry.getValue())));
                    }
                }
            }
            last = now;
        }
    }
}
