// Stand-in for Realm (io.realm:realm-android-library): the rows a query found, as a read-only List.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> rows;

    RealmResults(Realm realm, Class<E> clazz, List<E> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** A new RealmResults in the order of the field; rows with equal values keep their order. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        final Field field = Realm.field(clazz, fieldName);
        Comparator<E> comparator = new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                return Realm.compare(Realm.value(a, field), Realm.value(b, field));
            }
        };
        List<E> sorted = new ArrayList<>(rows);
        Collections.sort(sorted, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(comparator) : comparator);
        return new RealmResults<>(realm, clazz, sorted);
    }

    /** Deletes these rows from the store; the results are empty afterwards. */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        if (rows.isEmpty()) return false;
        Realm.delete(rows);
        rows.clear();
        return true;
    }
}
