// Stand-in for Realm (io.realm:realm-android-library): a query over the in-process store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Conditions are ANDed; fields are read by reflection under the name given. */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Realm.field(clazz, fieldName);
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> rows = new ArrayList<>();
        // The matching rows are collected once, at this call, into a plain list, so later writes
        // do not show up in the results, unlike Realm's live RealmResults.
        for (RealmObject row : Realm.rows(clazz)) {
            boolean match = true;
            for (int i = 0; i < fields.size() && match; i++) {
                match = Realm.same(Realm.value(row, fields.get(i)), values.get(i));
            }
            if (match) rows.add(clazz.cast(row));
        }
        RealmResults<E> results = new RealmResults<>(realm, clazz, rows);
        return sortField == null ? results : results.sort(sortField, sortOrder);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        fields.add(Realm.field(clazz, fieldName));
        values.add(value);
        return this;
    }
}
