// Stand-in for the support library's android.support.customtabs.CustomTabsServiceConnection,
// written for this project: hands a CustomTabsClient for the bound browser to the subclass.
package android.support.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class CustomTabsServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The browser's binder is ignored here; the library builds the client around that binder.
        onCustomTabsServiceConnected(name, new CustomTabsClient(name));
    }

    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);
}
