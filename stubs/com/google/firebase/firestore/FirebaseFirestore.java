/*
 * Stand-in for Firebase Firestore (not served here): an in-process document store. Documents are kept
 * in the app's files dir as firestore.json ({"<collection>": {"<docId>": {..fields..}}}), written after
 * every change. When that store is empty, it is seeded from the "firestore" section of the JSON file named
 * by the system property tamarind.seed (see com.google.firebase.StubSeed). Stored numbers are Long or
 * Double and compare numerically; objects are stored through Gson, as the app reads them back.
 */
package com.google.firebase.firestore;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StubContext;
import com.google.firebase.StubSeed;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    static final Object MISSING = new Object();
    private static final Gson GSON = new Gson();
    private static FirebaseFirestore instance;

    private final Context app;
    private final File file;
    private final Map<String, Map<String, Object>> collections = new TreeMap<>();

    @SuppressWarnings("unchecked")
    private FirebaseFirestore(Context app) {
        this.app = app;
        file = new File(app.getFilesDir(), "firestore.json");
        Map<String, Object> stored = (Map<String, Object>) StubSeed.plain(StubSeed.readJson(file));
        if (stored == null || stored.isEmpty()) {
            stored = (Map<String, Object>) StubSeed.plain(StubSeed.section("firestore"));
        }
        if (stored != null) {
            for (Map.Entry<String, Object> entry : stored.entrySet()) {
                collections.put(entry.getKey(), new TreeMap<>((Map<String, Object>) entry.getValue()));
            }
        }
    }

    /** The store of the running app; a new app (as in each Robolectric test) gets its own. */
    public static synchronized FirebaseFirestore getInstance() {
        Context app = StubContext.get();
        if (instance == null || instance.app != app) {
            instance = new FirebaseFirestore(app);
        }
        return instance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    /** There is no cache apart from the store itself, so nothing is cleared. */
    public Task<Void> clearPersistence() {
        return Tasks.forResult(null);
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    synchronized Map<String, Object> documents(String collection) {
        return collections.computeIfAbsent(collection, name -> new TreeMap<>());
    }

    @SuppressWarnings("unchecked")
    synchronized DocumentSnapshot read(DocumentReference reference) {
        return new DocumentSnapshot(reference, (Map<String, Object>) plain(documents(reference.collection).get(reference.getId())));
    }

    synchronized void delete(DocumentReference reference) {
        documents(reference.collection).remove(reference.getId());
        save();
    }

    /**
     * set (merge false), set with merge, or update (keys are dotted paths, the document must exist, and
     * map values replace whole fields).
     */
    @SuppressWarnings("unchecked")
    synchronized <T> Task<T> write(DocumentReference reference, Map<String, Object> fields, boolean merge, boolean update, T result) {
        Map<String, Object> documents = documents(reference.collection);
        Map<String, Object> document = (Map<String, Object>) documents.get(reference.getId());
        if (document == null && update) {
            return Tasks.forException(new IllegalStateException("No document to update: " + reference.collection + "/" + reference.getId()));
        }
        if (document == null || !merge) {
            document = new LinkedHashMap<>();
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            put(document, update ? entry.getKey().split("\\.") : new String[]{entry.getKey()}, entry.getValue(), !update);
        }
        documents.put(reference.getId(), document);
        save();
        return Tasks.forResult(result);
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> document, String[] path, Object value, boolean deep) {
        for (int i = 0; i < path.length - 1; i++) {
            Object next = document.get(path[i]);
            if (!(next instanceof Map)) {
                document.put(path[i], next = new LinkedHashMap<String, Object>());
            }
            document = (Map<String, Object>) next;
        }
        String key = path[path.length - 1];
        Object old = document.get(key);
        if (value instanceof FieldValue) {
            Long increment = ((FieldValue) value).increment;
            if (increment == null) {
                document.remove(key);
            } else {
                document.put(key, old instanceof Long ? (Object) ((Long) old + increment)
                        : old instanceof Number ? (Object) (((Number) old).doubleValue() + increment) : increment);
            }
        } else if (deep && value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
            if (!(old instanceof Map)) {
                document.put(key, old = new LinkedHashMap<String, Object>());
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                put((Map<String, Object>) old, new String[]{String.valueOf(entry.getKey())}, entry.getValue(), true);
            }
        } else {
            document.put(key, plain(value));
        }
    }

    private void save() {
        StubSeed.writeJson(file, collections);
    }

    /** A deep copy in stored form: maps, lists, String, Boolean, Long, Double, null (FieldValue kept). */
    static Object plain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double || value instanceof FieldValue) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        return StubSeed.plain(GSON.toJsonTree(value));
    }

    /** The value at a dotted path into nested maps, or MISSING. */
    static Object field(Object document, String path) {
        for (String key : path.split("\\.")) {
            if (!(document instanceof Map) || !((Map<?, ?>) document).containsKey(key)) {
                return MISSING;
            }
            document = ((Map<?, ?>) document).get(key);
        }
        return document;
    }

    /** Firestore's type order: null, booleans, numbers, strings, arrays, maps. */
    static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2
                : value instanceof String ? 3 : value instanceof List ? 4 : 5;
    }

    static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null) {
            return c;
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Boolean || a instanceof String) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        if (a instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                c = compare(x.get(i), y.get(i));
                if (c != 0) {
                    return c;
                }
            }
            return Integer.compare(x.size(), y.size());
        }
        return a.equals(b) ? 0 : 1;
    }
}
