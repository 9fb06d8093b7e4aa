/*
 * Stand-in for Firebase Firestore (not served here): a query over one collection of the in-process store.
 * As in Firestore, a document lacking a filtered or ordered field is left out, ties are ordered by document
 * id, and a query with a range filter but no orderBy is ordered by the range field.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Each query here is answered at once from the in-process store, so get never waits on a server or
 * cache and never fails the way Firestore's can when offline.
 */
public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore store;
    final String path;
    private final List<String> filterFields = new ArrayList<>();
    private final List<Predicate<Object>> filterTests = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> orderDirections = new ArrayList<>();
    private String rangeField;
    private int limit = Integer.MAX_VALUE;
    private Object[] start;
    private Object[] end;
    private boolean startAfter;

    Query(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(store, path);
        query.filterFields.addAll(filterFields);
        query.filterTests.addAll(filterTests);
        query.orderFields.addAll(orderFields);
        query.orderDirections.addAll(orderDirections);
        query.rangeField = rangeField;
        query.limit = limit;
        query.start = start;
        query.end = end;
        query.startAfter = startAfter;
        return query;
    }

    private Query where(String field, boolean range, Predicate<Object> test) {
        Query query = copy();
        query.filterFields.add(field);
        query.filterTests.add(test);
        if (range) {
            query.rangeField = field;
        }
        return query;
    }

    private static boolean same(Object a, Object b) {
        return FirebaseFirestore.compare(a, b) == 0;
    }

    private static boolean contains(Object array, Object value) {
        return array instanceof List && ((List<?>) array).stream().anyMatch(item -> same(item, value));
    }

    public Query whereEqualTo(String field, Object value) {
        Object v = FirebaseFirestore.plain(value);
        return where(field, false, x -> same(x, v));
    }

    /**
     * The list is not checked here: an empty list matches no document. Firestore instead throws
     * IllegalArgumentException for an empty list, and for more values than it allows.
     */
    public Query whereIn(String field, List<?> values) {
        List<?> vs = (List<?>) FirebaseFirestore.plain(values);
        return where(field, false, x -> contains(vs, x));
    }

    public Query whereArrayContains(String field, Object value) {
        Object v = FirebaseFirestore.plain(value);
        return where(field, false, x -> contains(x, v));
    }

    /**
     * The same holds here: an empty list matches nothing, where Firestore rejects it.
     */
    public Query whereArrayContainsAny(String field, List<?> values) {
        List<?> vs = (List<?>) FirebaseFirestore.plain(values);
        return where(field, false, x -> vs.stream().anyMatch(v -> contains(x, v)));
    }

    public Query whereGreaterThan(String field, Object value) {
        Object v = FirebaseFirestore.plain(value);
        return where(field, true, x -> FirebaseFirestore.rank(x) == FirebaseFirestore.rank(v) && FirebaseFirestore.compare(x, v) > 0);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        Object v = FirebaseFirestore.plain(value);
        return where(field, true, x -> FirebaseFirestore.rank(x) == FirebaseFirestore.rank(v) && FirebaseFirestore.compare(x, v) >= 0);
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orderFields.add(field);
        query.orderDirections.add(direction);
        return query;
    }

    /**
     * The limit is not checked: zero gives an empty result, and a long beyond int range wraps in
     * the cast. Firestore throws IllegalArgumentException for any limit that is not positive.
     */
    public Query limit(long limit) {
        Query query = copy();
        query.limit = (int) limit;
        return query;
    }

    /** Cursor values follow the orderBy fields; a DocumentSnapshot stands for its values and its id. */
    public Query startAt(Object... values) {
        Query query = copy();
        query.start = values;
        query.startAfter = false;
        return query;
    }

    public Query startAfter(Object... values) {
        Query query = startAt(values);
        query.startAfter = true;
        return query;
    }

    public Query endAt(Object... values) {
        Query query = copy();
        query.end = values;
        return query;
    }

    public AggregateQuery count() {
        return new AggregateQuery(this);
    }

    /**
     * The returned Task is already complete. Firestore's get completes later, after reading the
     * server or the cache.
     */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(run()));
    }

    List<QueryDocumentSnapshot> run() {
        List<String> fields = new ArrayList<>(orderFields);
        List<Direction> directions = new ArrayList<>(orderDirections);
        if (fields.isEmpty() && rangeField != null) {
            fields.add(rangeField);
            directions.add(Direction.ASCENDING);
        }
        // The id, last in every sort key, follows the direction of the last orderBy.
        directions.add(directions.isEmpty() ? Direction.ASCENDING : directions.get(directions.size() - 1));
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        synchronized (store) {
            docs:
            for (Map.Entry<String, Object> entry : store.documents(path).entrySet()) {
                for (int i = 0; i < filterFields.size(); i++) {
                    Object value = FirebaseFirestore.field(entry.getValue(), filterFields.get(i));
                    if (value == FirebaseFirestore.MISSING || !filterTests.get(i).test(value)) {
                        continue docs;
                    }
                }
                for (String field : fields) {
                    if (FirebaseFirestore.field(entry.getValue(), field) == FirebaseFirestore.MISSING) {
                        continue docs;
                    }
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) FirebaseFirestore.plain(entry.getValue());
                found.add(new QueryDocumentSnapshot(new DocumentReference(store, path, entry.getKey()), data));
            }
        }
        found.sort((a, b) -> compare(key(a, fields), key(b, fields), directions));
        List<Object> from = cursor(start, fields);
        List<Object> to = cursor(end, fields);
        found.removeIf(doc -> from != null && compare(key(doc, fields), from, directions) < (startAfter ? 1 : 0)
                || to != null && compare(key(doc, fields), to, directions) > 0);
        return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
    }

    private static List<Object> key(DocumentSnapshot doc, List<String> fields) {
        List<Object> key = new ArrayList<>();
        for (String field : fields) {
            key.add(FirebaseFirestore.field(doc.getData(), field));
        }
        key.add(doc.getId());
        return key;
    }

    private static List<Object> cursor(Object[] values, List<String> fields) {
        if (values == null) {
            return null;
        }
        if (values.length == 1 && values[0] instanceof DocumentSnapshot) {
            return key((DocumentSnapshot) values[0], fields);
        }
        return (List<Object>) FirebaseFirestore.plain(Arrays.asList(values));
    }

    /** Compares a sort key with another key or a (possibly shorter) cursor. */
    private static int compare(List<Object> key, List<Object> other, List<Direction> directions) {
        for (int i = 0; i < other.size(); i++) {
            int c = FirebaseFirestore.compare(key.get(i), other.get(i));
            if (c != 0) {
                return directions.get(i) == Direction.DESCENDING ? -c : c;
            }
        }
        return 0;
    }
}
