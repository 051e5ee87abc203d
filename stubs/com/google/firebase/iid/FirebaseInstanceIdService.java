// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService, written for this
// project: a Service that calls onTokenRefresh() each time it is started, then stops.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when the instance id token may have changed; read it with getToken(). */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, unlike Firebase, which calls it only when the token changes.
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
