// Stand-in for Firebase's com.google.firebase.FirebaseApp, written for this project (the real
// library is not served here). It keeps the application context for the other stand-ins.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static FirebaseApp getInstance() {
        // Null before initializeApp here; Firebase throws IllegalStateException instead.
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
