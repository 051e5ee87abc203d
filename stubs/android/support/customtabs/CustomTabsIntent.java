// Stand-in for the support library's android.support.customtabs.CustomTabsIntent, written for
// this project: a VIEW intent that carries the session's binder under the custom tabs session
// extra.
package android.support.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class CustomTabsIntent {
    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static final class Builder {
        private final Intent intent = new Intent(Intent.ACTION_VIEW);

        public Builder(CustomTabsSession session) {
            Bundle extras = new Bundle();
            extras.putBinder(EXTRA_SESSION, session != null ? session.getBinder() : null);
            intent.putExtras(extras);
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent(intent);
        }
    }
}
