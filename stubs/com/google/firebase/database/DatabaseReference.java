// Stand-in for Firebase's com.google.firebase.database.DatabaseReference, written for this
// project: a path in the in-memory tree held by FirebaseDatabase. Values written: null (removes),
// Boolean, String, numbers (whole numbers read back as Long, others as Double), Map, List (stored
// as children "0", "1", ...) and plain objects through their public getters (getX or isX gives
// the key "x"). Completion listeners are called on the main looper.
package com.google.firebase.database;

import com.welmerix.rateraide.util.PushIdGenerator;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path, FirebaseApp app) {
        super(path, app, null, null, null);
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** The reference at path below this one; path may hold several keys split by "/". */
    public DatabaseReference child(String path) {
        // Keys are not checked for ".", "#", "$", "[" or "]", for which Firebase throws
        // DatabaseException.
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(split(path));
        return new DatabaseReference(Collections.unmodifiableList(childPath), app);
    }

    /** The last key of the path, or null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A new child under a fresh push id; nothing is written until a value is set on it. */
    public DatabaseReference push() {
        return child(PushIdGenerator.generatePushId());
    }

    public void setValue(Object value) {
        FirebaseDatabase.write(app, path, value);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        complete(listener);
    }

    public void removeValue() {
        setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    private void complete(final CompletionListener listener) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }
}
