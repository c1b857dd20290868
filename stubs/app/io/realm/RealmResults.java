// Stands in for io.realm.RealmResults of the Realm Android library (native engine can't load under
// Robolectric): a list of the objects a query found.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E> extends ArrayList<E> {
    RealmResults(List<E> items) {
        super(items);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(final String fieldName, final Sort sortOrder) {
        List<E> sorted = new ArrayList<>(this);
        Collections.sort(sorted, new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                Comparable x = (Comparable) Realm.fieldValue(a, fieldName);
                Comparable y = (Comparable) Realm.fieldValue(b, fieldName);
                int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                return sortOrder == Sort.DESCENDING ? -c : c;
            }
        });
        return new RealmResults<>(sorted);
    }
}
