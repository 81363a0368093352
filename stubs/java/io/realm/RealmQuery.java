// Stands in for Realm's RealmQuery: filters a store's objects of one class by field values, found by name.
package io.realm;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

/**
 * Copies the store's objects when made and filters that copy at once on each equalTo, so unlike
 * Realm's live results, later changes never show.
 */
public class RealmQuery<E extends RealmObject> {
    private final RealmResults<E> results = new RealmResults<>();

    RealmQuery(List<E> objects) {
        results.addAll(objects);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return filter(fieldName, value);
    }

    private RealmQuery<E> filter(String fieldName, Object value) {
        results.removeIf(object -> !Objects.equals(read(object, fieldName), value));
        return this;
    }

    private static Object read(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public E findFirst() {
        return results.isEmpty() ? null : results.get(0);
    }

    public RealmResults<E> findAll() {
        return results;
    }

    public long count() {
        return results.size();
    }
}
