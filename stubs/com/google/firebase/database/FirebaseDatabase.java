// Stand-in for Firebase's com.google.firebase.database.FirebaseDatabase, written for this project
// (the real library and its server are not served here). It holds the whole database: one
// in-memory JSON tree per process, and the value listeners registered on it.
//
// Tree nodes are null (absent), Boolean, String, Long, Double, or a Map of child key to node
// (never empty). A stored map is never changed: a write copies the maps along its path, so a
// snapshot can keep the node it was given. Listeners and completion listeners are posted to the
// main looper, whatever thread wrote.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    // Children sort with whole-number keys first, by value, then the other keys as strings.
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static final Object lock = new Object();
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();
    private static FirebaseApp app;

    private boolean persistenceEnabled;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        synchronized (lock) {
            // One tree per process: an app initialized afresh starts with an empty tree.
            if (app != FirebaseApp.getInstance()) {
                app = FirebaseApp.getInstance();
                root = null;
                registrations.clear();
            }
        }
        return instance;
    }

    public void setPersistenceEnabled(boolean enabled) {
        // The flag is only stored and nothing reads it, so nothing is kept on disk, unlike
        // Firebase, where enabling persistence caches data on the device.
        persistenceEnabled = enabled;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList(), app);
    }

    static Integer intKey(String key) {
        try {
            int value = Integer.parseInt(key);
            return String.valueOf(value).equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map) node).get(key);
        }
        return node;
    }

    static Object read(List<String> path) {
        synchronized (lock) {
            return nodeAt(root, path);
        }
    }

    /**
     * Stores value at path (null removes it) and tells every listener whose data changed. A write
     * through a reference of an app that has since been initialized afresh is lost with it.
     */
    static void write(FirebaseApp from, List<String> path, Object value) {
        Object node = toNode(value);
        synchronized (lock) {
            if (from != app) {
                return;
            }
            root = replace(root, path, 0, node);
            for (Registration registration : registrations) {
                if (related(path, registration.query.path)) {
                    registration.deliverIfChanged();
                }
            }
        }
    }

    private static Object replace(Object current, List<String> path, int index, Object node) {
        if (index == path.size()) {
            return node;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (current instanceof Map) {
            map.putAll((Map<String, Object>) current);
        }
        String key = path.get(index);
        Object child = replace(map.get(key), path, index + 1, node);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private static boolean related(List<String> a, List<String> b) {
        int common = Math.min(a.size(), b.size());
        return a.subList(0, common).equals(b.subList(0, common));
    }

    /** Turns a value given to setValue into a tree node. */
    static Object toNode(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && Math.abs(number) <= Long.MAX_VALUE) {
                return (long) number;
            }
            return number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putNode(map, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                putNode(map, String.valueOf(i), list.get(i));
            }
        } else {
            // A plain object is written through its public getters: getX and isX give key "x".
            for (Method method : value.getClass().getMethods()) {
                String name = method.getName();
                String property = null;
                if (name.startsWith("get") && name.length() > 3 && !name.equals("getClass")) {
                    property = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2
                        && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                    property = name.substring(2);
                }
                if (property == null || method.getParameterTypes().length != 0
                        || Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                String key = Character.toLowerCase(property.charAt(0)) + property.substring(1);
                try {
                    putNode(map, key, method.invoke(value));
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new RuntimeException("Cannot read " + name + " of " + value.getClass().getName(), e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putNode(Map<String, Object> map, String key, Object value) {
        Object node = toNode(value);
        if (node != null) {
            map.put(key, node);
        }
    }

    static void addListener(Query query, ValueEventListener listener) {
        synchronized (lock) {
            Registration registration = null;
            for (Registration existing : registrations) {
                if (existing.listener == listener && existing.query.sameQuery(query)) {
                    registration = existing;
                }
            }
            if (registration == null) {
                registration = new Registration(query, listener);
                registrations.add(registration);
            }
            registration.deliver();
        }
    }

    /** A query without ordering or bounds removes the listener from every query at its path. */
    static void removeListener(Query query, ValueEventListener listener) {
        synchronized (lock) {
            Iterator<Registration> iterator = registrations.iterator();
            while (iterator.hasNext()) {
                Registration registration = iterator.next();
                if (registration.listener == listener && registration.query.path.equals(query.path)
                        && (query.isDefault() || registration.query.sameQuery(query))) {
                    registration.active = false;
                    iterator.remove();
                }
            }
        }
    }

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        volatile boolean active = true;
        Object last;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        void deliverIfChanged() {
            Object view = query.view(nodeAt(root, query.path));
            if (view == null ? last != null : !view.equals(last)) {
                deliver();
            }
        }

        void deliver() {
            last = query.view(nodeAt(root, query.path));
            final DataSnapshot snapshot = new DataSnapshot(query.ref(), last);
            post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        listener.onDataChange(snapshot);
                    }
                }
            });
        }
    }
}
