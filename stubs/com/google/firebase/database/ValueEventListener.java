// Stand-in for Firebase's com.google.firebase.database.ValueEventListener, written for this
// project. Both callbacks run on the main looper.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    /**
     * Never called here, unlike Firebase, which calls it when a read is denied.
     */
    void onCancelled(DatabaseError error);
}
