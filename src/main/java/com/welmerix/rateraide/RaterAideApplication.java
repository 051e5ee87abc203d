/*
 * Initializes Firebase with database persistence at startup, then installs a default handler that
 * prints any uncaught exception and exits the process with status 1.
 */
package com.welmerix.rateraide;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;

public class RaterAideApplication extends Application {
    public void onUncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        System.exit(1);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);
        // Firebase requires persistence to be enabled before any other use of the database
        // instance.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                RaterAideApplication.this.onUncaughtException(t, e);
            }
        });
    }
}
