// Stand-in for Realm (in-memory, not the real library): filters and sort are kept in call order
// and applied at findAll.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> cls;
    private Predicate<E> filter = e -> true;
    private Comparator<E> order;

    RealmQuery(Realm realm, Class<E> cls) {
        this.realm = realm;
        this.cls = cls;
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return match(field, value);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return match(field, value);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return match(field, value);
    }

    /**
     * A value whose type differs from the field's never matches here, while Realm rejects the
     * mismatch with IllegalArgumentException.
     */
    private RealmQuery<E> match(String name, Object value) {
        Field f = field(name);
        filter = filter.and(e -> Objects.equals(read(f, e), value));
        return this;
    }

    /** Orders by the field's Comparable value, nulls first when ascending; the last sort wins. */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String name, Sort sort) {
        Field f = field(name);
        Comparator<Comparable<Object>> c = Comparator.nullsFirst(Comparator.naturalOrder());
        order = Comparator.comparing(e -> (Comparable<Object>) read(f, e), sort == Sort.DESCENDING ? c.reversed() : c);
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> rows;
        synchronized (realm.store) {
            rows = realm.store.tables.getOrDefault(cls, List.of()).stream().map(cls::cast).filter(filter)
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        if (order != null) {
            rows.sort(order);
        }
        return new RealmResults<>(realm, rows);
    }

    private Field field(String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + cls.getSimpleName() + "'.");
        }
    }

    private static Object read(Field f, Object row) {
        try {
            return f.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
