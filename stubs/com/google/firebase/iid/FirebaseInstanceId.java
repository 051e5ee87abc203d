// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId, written for this project
// (the real instance id service is not served here). The token is made the first time it is
// asked for and kept in the app's shared preferences file "firebase-instance-id", so it stays
// the same for as long as the app stays installed.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS_NAME = "firebase-instance-id";
    private static final String TOKEN_KEY = "token";
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN_KEY, null);
        // Never gives null, unlike Firebase, which gives null until a token is ready.
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(TOKEN_KEY, token).commit();
        }
        return token;
    }
}
