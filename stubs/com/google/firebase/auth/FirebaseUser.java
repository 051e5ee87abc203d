// Stand-in for Firebase's com.google.firebase.auth.FirebaseUser, written for this project: the
// signed-in user, known by uid alone.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
