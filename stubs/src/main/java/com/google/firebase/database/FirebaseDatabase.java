// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): an in-memory tree in this process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

/**
 * One tree for the whole process. A node is a leaf (String, Long, Double, Boolean) or a TreeMap of
 * children in key order; empty nodes do not exist. Every writer (the app, or a test playing the
 * other side) goes through DatabaseReference, and listeners hear every change beneath their path.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Keys that are 32-bit integers come first, by value; then the others, as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    private static final int[] lastPushRandom = new int[12];

    private final TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Object[]> disconnectWrites = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public void setPersistenceEnabled(boolean isEnabled) {
        // the tree lives in memory only
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, join(Collections.<String>emptyList(), path));
    }

    /** The connection drops: the writes queued with onDisconnect() are made now. */
    public void goOffline() {
        List<List<String>> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        synchronized (this) {
            for (Object[] w : disconnectWrites) {
                @SuppressWarnings("unchecked")
                List<String> p = (List<String>) w[0];
                paths.add(p);
                values.add(w[1]);
            }
            disconnectWrites.clear();
        }
        if (!paths.isEmpty()) write(paths, values);
    }

    // ---- package-private machinery ----

    static final class Registration {
        final List<String> path;
        final ValueEventListener value;
        final ChildEventListener child;
        volatile boolean active = true;

        Registration(List<String> path, ValueEventListener value, ChildEventListener child) {
            this.path = path;
            this.value = value;
            this.child = child;
        }
    }

    static List<String> join(List<String> base, String path) {
        List<String> result = new ArrayList<>(base);
        for (String part : path.split("/")) {
            if (!part.isEmpty()) result.add(part);
        }
        return Collections.unmodifiableList(result);
    }

    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime;
            int i = lastPushRandom.length - 1;
            while (i >= 0 && lastPushRandom[i] == 63) {
                lastPushRandom[i--] = 0;
            }
            if (i >= 0) lastPushRandom[i]++;
        } else {
            for (int i = 0; i < lastPushRandom.length; i++) lastPushRandom[i] = random.nextInt(64);
        }
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(key);
    }

    synchronized void onDisconnect(List<String> path, Object value) {
        disconnectWrites.add(new Object[]{path, value});
    }

    /** Writes each value (null removes) at its path, then tells the listeners what changed. */
    void write(List<List<String>> paths, List<Object> values) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            List<Registration> affected = new ArrayList<>();
            List<Object> before = new ArrayList<>();
            for (Registration r : registrations) {
                for (List<String> p : paths) {
                    if (isPrefix(r.path, p) || isPrefix(p, r.path)) {
                        affected.add(r);
                        before.add(copy(nodeAt(r.path)));
                        break;
                    }
                }
            }
            for (int i = 0; i < paths.size(); i++) {
                put(paths.get(i), toNode(values.get(i)));
            }
            for (int i = 0; i < affected.size(); i++) {
                Registration r = affected.get(i);
                changes(r, before.get(i), copy(nodeAt(r.path)), events);
            }
        }
        deliver(events);
    }

    void listen(List<String> path, ValueEventListener value, ChildEventListener child) {
        Registration r = new Registration(path, value, child);
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            registrations.add(r);
            Object now = copy(nodeAt(path));
            if (value != null) {
                events.add(valueEvent(r, now));
            } else {
                changes(r, null, now, events);
            }
        }
        deliver(events);
    }

    synchronized void unlisten(List<String> path, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.path.equals(path) && (r.value == listener || r.child == listener)) {
                r.active = false;
                registrations.remove(i);
            }
        }
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private Object nodeAt(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        if (node instanceof Map && ((Map<?, ?>) node).isEmpty()) return null;
        return node;
    }

    @SuppressWarnings("unchecked")
    private void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        TreeMap<String, Object> node = root;
        List<TreeMap<String, Object>> parents = new ArrayList<>();
        for (int i = 0; i < path.size() - 1; i++) {
            Object next = node.get(path.get(i));
            if (!(next instanceof TreeMap)) {
                if (value == null) return;
                next = new TreeMap<String, Object>(KEY_ORDER);
                node.put(path.get(i), next);
            }
            parents.add(node);
            node = (TreeMap<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value == null) {
            node.remove(last);
        } else {
            node.put(last, value);
        }
        for (int i = path.size() - 2; i >= 0 && node.isEmpty(); i--) {
            node = parents.get(i);
            node.remove(path.get(i));
        }
    }

    private static void changes(final Registration r, Object before, Object after, List<Runnable> events) {
        if (r.value != null) {
            if (!Objects.equals(before, after)) events.add(valueEvent(r, after));
            return;
        }
        final TreeMap<String, Object> old = children(before);
        final TreeMap<String, Object> now = children(after);
        for (final Map.Entry<String, Object> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        if (r.active) r.child.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue()));
                    }
                });
            }
        }
        for (final Map.Entry<String, Object> e : now.entrySet()) {
            final boolean added = !old.containsKey(e.getKey());
            if (!added && Objects.equals(old.get(e.getKey()), e.getValue())) continue;
            final String previous = now.lowerKey(e.getKey());
            events.add(new Runnable() {
                @Override
                public void run() {
                    if (!r.active) return;
                    DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                    if (added) {
                        r.child.onChildAdded(snapshot, previous);
                    } else {
                        r.child.onChildChanged(snapshot, previous);
                    }
                }
            });
        }
    }

    private static Runnable valueEvent(final Registration r, final Object node) {
        return new Runnable() {
            @Override
            public void run() {
                if (r.active) r.value.onDataChange(new DataSnapshot(r.path.isEmpty() ? null : r.path.get(r.path.size() - 1), node));
            }
        };
    }

    /** On the main thread listeners hear at once; from any other thread the calls go to the main looper. */
    private static void deliver(List<Runnable> events) {
        if (events.isEmpty()) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            for (Runnable event : events) event.run();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            for (Runnable event : events) handler.post(event);
        }
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> children(Object node) {
        return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>(KEY_ORDER);
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> result = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            result.put(e.getKey(), copy(e.getValue()));
        }
        return result;
    }

    /** Turns a written value into a node: numbers become Long (whole) or Double, maps and beans subtrees. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // A Character is stored as a one-letter string here, while the SDK refuses Character
        // values.
        if (value instanceof Character) return value.toString();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float) {
                double d = ((Number) value).doubleValue();
                if (d == Math.rint(d) && Math.abs(d) < 9.2e18) return (long) d;
                return d;
            }
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // The server timestamp placeholder takes this process's clock at the moment of the
            // write here, not a server's time.
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return System.currentTimeMillis();
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object child = toNode(e.getValue());
                // Non-string keys are turned into text here, while the SDK rejects maps whose keys
                // are not strings.
                if (child != null) node.put(String.valueOf(e.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Collection) {
            Map<String, Object> map = new HashMap<>();
            int i = 0;
            for (Object item : (Collection<?>) value) map.put(String.valueOf(i++), item);
            return toNode(map);
        }
        // Arrays are stored like lists here, with keys "0", "1" and so on, while the SDK refuses
        // arrays and asks for Lists.
        if (value.getClass().isArray()) {
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < Array.getLength(value); i++) map.put(String.valueOf(i), Array.get(value, i));
            return toNode(map);
        }
        return toNode(beanToMap(value));
    }

    /** A bean's public getters (getX / isX) and public fields; failing those, its declared fields. */
    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new HashMap<>();
        try {
            for (Method m : bean.getClass().getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                        || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) continue;
                String name = m.getName();
                String property = null;
                if (name.startsWith("get") && name.length() > 3) {
                    property = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    property = name.substring(2);
                }
                if (property == null) continue;
                map.put(Character.toLowerCase(property.charAt(0)) + property.substring(1), m.invoke(bean));
            }
            for (Field f : bean.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) map.put(f.getName(), f.get(bean));
            }
            // With no public getter or field, this falls back to the declared fields, private ones
            // included; the SDK throws instead when a class has no properties to serialize.
            if (map.isEmpty()) {
                for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        int mod = f.getModifiers();
                        if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                                || map.containsKey(f.getName())) continue;
                        f.setAccessible(true);
                        map.put(f.getName(), f.get(bean));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to read the properties of " + bean.getClass().getName() + ": " + e);
        }
        return map;
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }
}
