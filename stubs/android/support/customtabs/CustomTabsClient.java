// Stand-in for the support library's android.support.customtabs.CustomTabsClient, written for
// this project: binds to a browser package's custom tabs service and opens sessions with it.
package android.support.customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class CustomTabsClient {
    private static final String ACTION_CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService";

    private final ComponentName componentName;

    CustomTabsClient(ComponentName componentName) {
        this.componentName = componentName;
    }

    public static boolean bindCustomTabsService(Context context, String packageName,
            CustomTabsServiceConnection connection) {
        Intent intent = new Intent(ACTION_CUSTOM_TABS_SERVICE);
        intent.setPackage(packageName);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            return false;
        }
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * This stub always returns a session; the library asks the browser's service first and can
     * return null.
     */
    public CustomTabsSession newSession(CustomTabsCallback callback) {
        return new CustomTabsSession(callback, componentName);
    }
}
