/*
 * Custom-tabs callback that logs when the custom tab is shown or hidden; BrowserActivity uses it
 * for its session, and other navigation events only reach the superclass call.
 */
package com.welmerix.rateraide.browser;

import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.util.Log;

public class BrowserTabsCallback extends CustomTabsCallback {
    public BrowserTabsCallback() {
        super();
    }

    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        super.onNavigationEvent(navigationEvent, extras);
        switch (navigationEvent) {
            case TAB_SHOWN:
                Log.i("RA", "Custom tabs browser shown");
                break;
            case TAB_HIDDEN:
                Log.i("RA", "Custom tabs browser hidden");
                break;
        }
    }
}
