/* Stand-in for Realm's RealmQuery (io.realm; not loadable here): filters the rows of one class by
 * reading entity fields through reflection. Conditions are ANDed; or() starts a new ANDed group;
 * beginGroup()..endGroup() makes one condition of the groups between them. */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * findAll and the sorted and counted queries built on it return a fixed list of the rows that
 * matched when it ran; later changes to the rows never show in it, unlike Realm's results, which
 * update themselves.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Deque<List<List<Predicate<Object>>>> outer = new ArrayDeque<>();
    private List<List<Predicate<Object>>> groups = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(new ArrayList<>());
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        Field field = Realm.field(clazz, fieldName);
        groups.get(groups.size() - 1).add(o -> test.test(Realm.get(field, o)));
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return add(field, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        return add(field, v -> v != null && ((String) v).startsWith(value));
    }

    public RealmQuery<E> endsWith(String field, String value) {
        return add(field, v -> v != null && ((String) v).endsWith(value));
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, long value) {
        return add(field, v -> v != null && ((Number) v).longValue() <= value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, long value) {
        return add(field, v -> v != null && ((Number) v).longValue() >= value);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        outer.push(groups);
        groups = new ArrayList<>();
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<List<Predicate<Object>>> inner = groups;
        groups = outer.pop();
        groups.get(groups.size() - 1).add(o -> matches(inner, o));
        return this;
    }

    private static boolean matches(List<List<Predicate<Object>>> groups, Object row) {
        return groups.stream().anyMatch(g -> g.stream().allMatch(p -> p.test(row)));
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        synchronized (realm.tables) {
            for (RealmObject row : realm.table(clazz)) {
                if (matches(groups, row)) {
                    results.add(clazz.cast(row));
                }
            }
        }
        return results;
    }

    /** Nulls come first in ascending order, as in Realm. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(String fieldName, Sort sort) {
        Field field = Realm.field(clazz, fieldName);
        Comparator<E> order = Comparator.comparing(o -> (Comparable) Realm.get(field, o),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        RealmResults<E> results = findAll();
        results.sort(sort == Sort.ASCENDING ? order : order.reversed());
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }
}
