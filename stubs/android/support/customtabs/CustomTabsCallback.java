// Stand-in for the support library's android.support.customtabs.CustomTabsCallback, written for
// this project: the browser's navigation events for a session. No browser here sends any.
package android.support.customtabs;

import android.os.Bundle;

public class CustomTabsCallback {
    public static final int TAB_SHOWN = 5;
    public static final int TAB_HIDDEN = 6;

    public void onNavigationEvent(int navigationEvent, Bundle extras) {
    }
}
