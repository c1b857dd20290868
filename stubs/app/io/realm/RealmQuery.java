// Stands in for io.realm.RealmQuery of the Realm Android library (native engine can't load under
// Robolectric): filters the stored objects of one class by field name.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final List<E> items;

    RealmQuery(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        List<E> kept = new ArrayList<>();
        for (E item : items) {
            Object v = Realm.fieldValue(item, fieldName);
            if (v instanceof Number && value != null && ((Number) v).longValue() == value.longValue()) kept.add(item);
        }
        return new RealmQuery<>(realm, kept);
    }

    public E findFirst() {
        return items.isEmpty() ? null : items.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(items);
    }

    public Number max(String fieldName) {
        Number max = null;
        for (E item : items) {
            Number v = (Number) Realm.fieldValue(item, fieldName);
            if (v != null && (max == null || v.doubleValue() > max.doubleValue())) max = v;
        }
        return max;
    }
}
