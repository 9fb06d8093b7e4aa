/* Stand-in for Realm (io.realm; the served realm-android's native library is Android-only and cannot
 * load here): each realm is a JSON file (Gson) in the app's files dir holding the objects of each
 * class. All instances of one file share its rows in memory; a transaction writes the file anew, or
 * reloads it when the transaction throws. */
package io.realm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps each file's rows in one static map keyed by path, so every instance of a file shares them.
 * Writes here need no open transaction, unlike Realm, which throws IllegalStateException for a
 * write outside one.
 */
public class Realm implements Closeable {
    private static final Gson GSON = new Gson();
    private static final Map<String, Map<Class<?>, List<RealmObject>>> FILES = new HashMap<>();

    private final File file;
    final Map<Class<?>, List<RealmObject>> tables;

    private Realm(File file, Map<Class<?>, List<RealmObject>> tables) {
        this.file = file;
        this.tables = tables;
    }

    public static synchronized Realm getInstance(RealmConfiguration config) {
        Map<Class<?>, List<RealmObject>> tables = FILES.get(config.file.getPath());
        if (tables == null) {
            tables = new HashMap<>();
            read(config.file, tables);
            FILES.put(config.file.getPath(), tables);
        }
        return new Realm(config.file, tables);
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (tables) {
            try {
                transaction.execute(this);
            } catch (RuntimeException e) {
                read(file, tables);
                throw e;
            }
            write();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Stores a copy, replacing the row with the same primary key (the class's first field). */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        List<RealmObject> table = table(object.getClass());
        if (object.table == table) {
            return object;
        }
        E copy = copyFromRealm(object);
        copy.table = table;
        // The key is the first non-static, non-synthetic declared field, with no @PrimaryKey
        // needed, unlike Realm, which throws for a class without a primary key.
        Field key = primaryKey(object.getClass());
        for (int i = 0; i < table.size(); i++) {
            if (Objects.equals(get(key, table.get(i)), get(key, copy))) {
                table.set(i, copy);
                return copy;
            }
        }
        table.add(copy);
        return copy;
    }

    /** Detached copies, which stay readable after the realm is closed. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    /**
     * Copies an object that is not in a realm too, unlike Realm, which throws
     * IllegalArgumentException for an unmanaged object.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        return (E) GSON.fromJson(GSON.toJsonTree(object), object.getClass());
    }

    /**
     * Does nothing here, so objects stay readable after close, unlike Realm, where managed objects
     * of a closed instance can no longer be read.
     */
    public void close() {
    }

    List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    static Field field(Class<?> clazz, String name) {
        try {
            Field f = clazz.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("No field '" + name + "' in " + clazz.getName());
        }
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                f.setAccessible(true);
                return f;
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no fields");
    }

    private static void read(File file, Map<Class<?>, List<RealmObject>> tables) {
        tables.clear();
        if (!file.exists()) {
            return;
        }
        try (Reader reader = new FileReader(file)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                Class<?> clazz = Class.forName(entry.getKey(), true, Realm.class.getClassLoader());
                List<RealmObject> table = new ArrayList<>();
                for (JsonElement row : entry.getValue().getAsJsonArray()) {
                    RealmObject object = (RealmObject) GSON.fromJson(row, clazz);
                    object.table = table;
                    table.add(object);
                }
                tables.put(clazz, table);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private void write() {
        JsonObject root = new JsonObject();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            JsonArray rows = new JsonArray();
            for (RealmObject object : entry.getValue()) {
                rows.add(GSON.toJsonTree(object));
            }
            root.add(entry.getKey().getName(), rows);
        }
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
