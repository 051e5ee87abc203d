// Stand-in for Firebase's com.google.firebase.database.Query, written for this project: a
// location in the in-memory tree (FirebaseDatabase), optionally ordered by a child and bounded.
// With orderByChild(key), only children whose key child is a number within startAt/endAt (both
// inclusive) are seen, in the order of that number, then of their own key.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final List<String> path;
    /** The app this location was reached from: a later, fresh app has a tree of its own. */
    final FirebaseApp app;
    private final String orderBy;
    private final Double start;
    private final Double end;

    Query(List<String> path, FirebaseApp app, String orderBy, Double start, Double end) {
        this.path = path;
        this.app = app;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String key) {
        return new Query(path, app, key, start, end);
    }

    public Query startAt(double value) {
        return new Query(path, app, orderBy, value, end);
    }

    public Query endAt(double value) {
        return new Query(path, app, orderBy, start, value);
    }

    /** Fires now and after every change to what this query sees, on the main looper. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(ref(), view(FirebaseDatabase.read(path)));
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.removeListener(this, listener);
    }

    DatabaseReference ref() {
        return new DatabaseReference(path, app);
    }

    boolean isDefault() {
        return orderBy == null && start == null && end == null;
    }

    boolean sameQuery(Query other) {
        return path.equals(other.path) && equal(orderBy, other.orderBy) && equal(start, other.start)
                && equal(end, other.end);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** What this query sees of the node at its location. */
    Object view(Object node) {
        if (orderBy == null) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        final List<String> keyPath = DatabaseReference.split(orderBy);
        final Map<String, Object> children = (Map<String, Object>) node;
        List<String> matches = new ArrayList<>();
        for (Map.Entry<String, Object> child : children.entrySet()) {
            Object value = FirebaseDatabase.nodeAt(child.getValue(), keyPath);
            // Children whose ordering value is not a number are dropped even without bounds,
            // unlike Firebase, which keeps them and orders nulls and booleans before numbers and
            // strings and maps after.
            if (value instanceof Number) {
                double number = ((Number) value).doubleValue();
                if ((start == null || number >= start) && (end == null || number <= end)) {
                    matches.add(child.getKey());
                }
            }
        }
        Collections.sort(matches, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                double va = ((Number) FirebaseDatabase.nodeAt(children.get(a), keyPath)).doubleValue();
                double vb = ((Number) FirebaseDatabase.nodeAt(children.get(b), keyPath)).doubleValue();
                int result = Double.compare(va, vb);
                return result != 0 ? result : FirebaseDatabase.KEY_ORDER.compare(a, b);
            }
        });
        if (matches.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : matches) {
            result.put(key, children.get(key));
        }
        return result;
    }
}
