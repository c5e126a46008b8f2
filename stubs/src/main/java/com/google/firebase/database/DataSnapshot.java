// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): an in-memory tree in this process.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A copy of one node, taken when the event was made. */
public class DataSnapshot {

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    public DataSnapshot child(String path) {
        Object child = node;
        String childKey = key;
        for (String part : FirebaseDatabase.join(Collections.<String>emptyList(), path)) {
            child = child instanceof Map ? ((Map<?, ?>) child).get(part) : null;
            childKey = part;
        }
        return new DataSnapshot(childKey, child);
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    /** String, Long, Double, Boolean, a Map<String, Object> of the children, or null. */
    public Object getValue() {
        // Children always come back as a Map here; the SDK gives a List when the keys look like
        // array indices.
        return plain(node);
    }

    /** The value converted to the class; a bean is made with its no-argument constructor and filled child by child. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(node, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + plain(node) + " }";
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            map.put((String) e.getKey(), plain(e.getValue()));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object node, Class<?> type) {
        if (node == null || type == Object.class) return plain(node);
        // Any leaf becomes its text here (5 gives "5"), while the SDK throws when a non-string is
        // read as a String.
        if (type == String.class && !(node instanceof Map)) return String.valueOf(node);
        if ((type == Boolean.class || type == boolean.class) && node instanceof Boolean) return node;
        if (node instanceof Number) {
            Number n = (Number) node;
            // Out-of-range numbers wrap here (4294967296 read as int gives 0), while the SDK
            // throws for values outside the target's range.
            if (type == Integer.class || type == int.class) return n.intValue();
            if (type == Long.class || type == long.class) return n.longValue();
            if (type == Double.class || type == double.class) return n.doubleValue();
            if (type == Float.class || type == float.class) return n.floatValue();
            if (type == Short.class || type == short.class) return n.shortValue();
            if (type == Byte.class || type == byte.class) return n.byteValue();
        }
        if (node instanceof Map) {
            if (type.isAssignableFrom(HashMap.class)) return plain(node);
            if (type.isAssignableFrom(ArrayList.class)) return new ArrayList<>(((Map<String, Object>) plain(node)).values());
            if (!type.isPrimitive() && !type.isInterface() && !Number.class.isAssignableFrom(type)
                    && type != String.class && type != Boolean.class && !Collection.class.isAssignableFrom(type)) {
                return toBean((Map<String, Object>) node, type);
            }
        }
        throw new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + type.getName());
    }

    /** Each child goes through the public setter setXxx if there is one, else straight into the field xxx. */
    private static Object toBean(Map<String, Object> node, Class<?> type) {
        Object bean;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
        }
        for (Map.Entry<String, Object> e : node.entrySet()) {
            String name = e.getKey();
            String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            try {
                Method setter = null;
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(setterName) && m.getParameterTypes().length == 1
                            && !Modifier.isStatic(m.getModifiers())) {
                        setter = m;
                        break;
                    }
                }
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                // A child with neither a matching setter nor a field is skipped silently here; the
                // SDK logs a warning for it.
                Field field = field(type, name);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(e.getValue(), field.getType()));
                }
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Failed to set " + name + " on " + type.getName() + ": " + ex);
            }
        }
        return bean;
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) return f;
            }
        }
        return null;
    }
}
