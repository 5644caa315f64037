// Stand-in for a Firebase realtime database snapshot (com.google.firebase.database): the value
// as stored, or mapped onto a class (numbers, strings, booleans, maps, lists, or an object with a
// no-argument constructor filled through its public fields).
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            switch (type.getSimpleName()) {
                case "int": case "Integer": return n.intValue();
                case "long": case "Long": return n.longValue();
                case "double": case "Double": return n.doubleValue();
                case "float": case "Float": return n.floatValue();
            }
        } else if (value instanceof Boolean && type == boolean.class) {
            return value;
        } else if (value instanceof Map && !type.getName().startsWith("java.")) {
            try {
                Object object = type.getDeclaredConstructor().newInstance();
                Map<?, ?> map = (Map<?, ?>) value;
                // Firebase also fills bean properties through setters; this stub sets only public
                // fields.
                for (Field f : type.getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && map.containsKey(f.getName())) {
                        f.set(object, convert(map.get(f.getName()), f.getType()));
                    }
                }
                return object;
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Can't convert object to type " + type.getName() + ": " + e);
            }
        }
        throw new DatabaseException("Can't convert object of type " + value.getClass().getName()
                + " to type " + type.getName());
    }
}
