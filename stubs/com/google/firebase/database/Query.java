/*
 * Stand-in for Firebase Realtime Database's Query (not served here): children of a node ordered by a child
 * value (or by key), kept between startAt and endAt, cut to limitToFirst; read with get().
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each call returns a changed copy, and get() filters, sorts and cuts the children of one node
 * read in process, as a completed Task.
 */
public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private String orderBy;
    private Object start;
    private Object end;
    private Integer limit;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(db, path);
        query.orderBy = orderBy;
        query.start = start;
        query.end = end;
        query.limit = limit;
        return query;
    }

    public Query orderByChild(String child) {
        Query query = copy();
        query.orderBy = child;
        return query;
    }

    /**
     * A second startAt, endAt or orderByChild call replaces the earlier value here, where Firebase
     * throws.
     */
    public Query startAt(String value) {
        Query query = copy();
        query.start = value;
        return query;
    }

    public Query endAt(String value) {
        Query query = copy();
        query.end = value;
        return query;
    }

    /**
     * No check on the limit: 0 gives an empty (null) result and a negative value makes subList
     * throw, unlike Firebase, which rejects non-positive limits.
     */
    public Query limitToFirst(int limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public Task<DataSnapshot> get() {
        Object node = db.read(path);
        if (!(node instanceof Map)) {
            return Tasks.forResult(new DataSnapshot(node));
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        entries.removeIf(e -> start != null && compare(sortValue(e), start) < 0 || end != null && compare(sortValue(e), end) > 0);
        entries.sort((a, b) -> {
            int c = compare(sortValue(a), sortValue(b));
            return c != 0 ? c : a.getKey().compareTo(b.getKey());
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries.subList(0, limit == null ? entries.size() : Math.min(limit, entries.size()))) {
            result.put(entry.getKey(), entry.getValue());
        }
        return Tasks.forResult(new DataSnapshot(result.isEmpty() ? null : result));
    }

    private Object sortValue(Map.Entry<String, Object> entry) {
        if (orderBy == null) {
            // Keys always compare as plain strings here, so "10" sorts before "9"; Firebase puts
            // integer-like keys first, in numeric order.
            return entry.getKey();
        }
        return entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get(orderBy) : null;
    }

    /** The database's order of values: null, booleans, numbers, strings, then maps. */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        int rank = rank(a) - rank(b);
        if (rank != 0 || a == null || rank(a) == 4) {
            return rank;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
    }
}
