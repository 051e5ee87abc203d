/*
 * Bound service whose only work is to hand out one shared Binder and to log binding and
 * destruction; BrowserActivity names it in the custom-tab keep-alive extra.
 */
package com.welmerix.rateraide.browser;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class BrowserKeepAliveService extends Service {

    private static final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("RA", "BrowserKeepAliveService was bound");
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.i("RA", "BrowserKeepAliveService was destroyed");
        super.onDestroy();
    }
}
