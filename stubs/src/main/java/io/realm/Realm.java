// Stand-in for Realm (io.realm:realm-android-library): an in-process store of RealmObject models, shared by every Realm instance.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The stored objects are the very instances handed to copyToRealm, so what is read back and
 * changed inside a transaction stays changed. Rows of a class keep their insertion order.
 */
public class Realm {

    private static boolean initialized;
    /**
     * Stored but never read: every instance uses the one in-memory store below, whereas Realm
     * opens the file and schema this configuration describes.
     */
    private static RealmConfiguration defaultConfiguration;
    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();

    private boolean inTransaction;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        initialized = true;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        checkInitialized();
        // Returns a new instance on every call, each with its own transaction flag and usable from
        // any thread; Realm instead gives back a reference-counted instance cached per thread and
        // rejects use from other threads.
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        // Only a flag on this instance: writes reach the shared store at once and other instances
        // are not blocked, whereas Realm serialises write transactions and shows changes to others
        // only after commit.
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Not in a write transaction.");
        }
        inTransaction = false;
    }

    /** Stores the object itself; a second object with the same @PrimaryKey value is refused. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        synchronized (store) {
            List<RealmObject> rows = rowsOf(object.getClass());
            Field key = primaryKey(object.getClass());
            for (RealmObject row : rows) {
                if (row == object) return object;
                if (key != null && same(value(row, key), value(object, key))) {
                    throw new RealmPrimaryKeyConstraintException("Primary key value already exists: "
                            + value(object, key) + " .");
                }
            }
            // The argument itself becomes the stored row and is returned, whereas Realm stores a
            // copy and returns a managed object distinct from the unmanaged argument.
            rows.add(object);
        }
        return object;
    }

    /** A stored object with the same @PrimaryKey value takes the new field values and is returned; else the object is stored. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        Field key = primaryKey(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass());
        }
        synchronized (store) {
            List<RealmObject> rows = rowsOf(object.getClass());
            for (RealmObject row : rows) {
                if (row == object) return object;
                if (same(value(row, key), value(object, key))) {
                    copyFields(object, row);
                    return (E) row;
                }
            }
            rows.add(object);
        }
        return object;
    }

    public void deleteAll() {
        checkInTransaction();
        synchronized (store) {
            store.clear();
        }
    }

    // ---- package-private helpers ----

    static synchronized void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
    }

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private static List<RealmObject> rowsOf(Class<?> clazz) {
        List<RealmObject> rows = store.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            store.put(clazz, rows);
        }
        return rows;
    }

    /** A copy of the stored rows of the class, in insertion order. */
    static List<RealmObject> rows(Class<?> clazz) {
        synchronized (store) {
            return new ArrayList<>(rowsOf(clazz));
        }
    }

    static void delete(List<? extends RealmObject> objects) {
        synchronized (store) {
            for (RealmObject object : objects) {
                List<RealmObject> rows = rowsOf(object.getClass());
                for (int i = rows.size() - 1; i >= 0; i--) {
                    if (rows.get(i) == object) rows.remove(i);
                }
            }
        }
    }

    static Field field(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(fieldName) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException(String.format("Invalid query: field '%s' not found in class '%s'.",
                fieldName, clazz.getSimpleName()));
    }

    static Object value(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Numbers by value, anything else by equals. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return Objects.equals(a, b);
    }

    /** Nulls first, numbers numerically, strings lexicographically, false before true. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    private static void copyFields(Object from, Object to) {
        for (Class<?> c = from.getClass(); c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                try {
                    f.set(to, f.get(from));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
