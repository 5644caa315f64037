// Stand-in for a Firebase realtime database location (com.google.firebase.database): writes
// store the value as a tree (objects by their public fields), reads hand back a
// snapshot of the tree; results come on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        // Firebase rejects names containing '.', '#', '$', '[' or ']'; this stub accepts any name.
        return new DatabaseReference(database, path + "/" + name);
    }

    public Task<Void> setValue(Object value) {
        Object tree = toTree(value);
        synchronized (database) {
            Map<String, Object> node = database.root;
            String[] names = path.split("/");
            for (int i = 0; i < names.length - 1; i++) {
                Object next = node.get(names[i]);
                if (!(next instanceof Map)) {
                    node.put(names[i], next = new LinkedHashMap<String, Object>());
                }
                node = (Map<String, Object>) next;
            }
            if (tree == null) {
                node.remove(names[names.length - 1]);
            } else {
                node.put(names[names.length - 1], tree);
            }
        }
        // Firebase completes this task only once the server confirms the write; here the write is
        // already done when the task is returned.
        return new Task<>(null, null);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Object value;
        synchronized (database) {
            value = database.root;
            for (String name : path.split("/")) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
            }
            value = toTree(value);
        }
        final DataSnapshot snapshot = new DataSnapshot(value);
        // onCancelled is never called here, unlike Firebase, which calls it when the read is
        // denied.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** A copy of value as maps, lists, strings, booleans, Long and Double. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return value instanceof Double || value instanceof Float
                    ? (Object) ((Number) value).doubleValue() : (Object) ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), toTree(e.getValue()));
            }
            return map;
        }
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) list.add(toTree(o));
            return list;
        }
        // Firebase refuses arrays and asks for Lists; this stub stores them as lists.
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) list.add(toTree(Array.get(value, i)));
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (Field f : value.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) map.put(f.getName(), toTree(f.get(value)));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't store object of " + value.getClass(), e);
        }
        return map;
    }
}
