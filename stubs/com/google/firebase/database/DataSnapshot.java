// Stand-in for Firebase's com.google.firebase.database.DataSnapshot, written for this project:
// the data at one location of the in-memory tree (FirebaseDatabase) at the moment it was read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    /** The data at path below this location; path may hold several keys split by "/". */
    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.nodeAt(node, DatabaseReference.split(path)));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean exists() {
        return node != null;
    }

    /**
     * A leaf's value (Boolean, String, Long or Double), null when absent, a List when the
     * children are "0" to "n-1", or else a Map of child key to value.
     */
    public Object getValue() {
        return toValue(node);
    }

    private static Object toValue(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> children = (Map<String, Object>) node;
        boolean isList = true;
        // Only keys exactly "0" to "n-1" give a List; Firebase also gives one, with nulls in the
        // gaps, when over half the indexes are present.
        for (int i = 0; i < children.size() && isList; i++) {
            isList = children.containsKey(String.valueOf(i));
        }
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < children.size(); i++) {
                list.add(toValue(children.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> child : children.entrySet()) {
            map.put(child.getKey(), toValue(child.getValue()));
        }
        return map;
    }

    /** The children in key order (or in the query's order for a query's snapshot). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child(child.getKey()), child.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map) node).size() : 0;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
