// Stand-in for the support library's android.support.customtabs.CustomTabsSession, written for
// this project: one session with a bound browser, identified by its own binder token.
package android.support.customtabs;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;

public final class CustomTabsSession {
    private final CustomTabsCallback callback;
    private final ComponentName componentName;
    /**
     * A fresh token unrelated to the callback; in the library the session binder is its callback's
     * binder.
     */
    private final IBinder token = new Binder();

    CustomTabsSession(CustomTabsCallback callback, ComponentName componentName) {
        this.callback = callback;
        this.componentName = componentName;
    }

    IBinder getBinder() {
        return token;
    }
}
