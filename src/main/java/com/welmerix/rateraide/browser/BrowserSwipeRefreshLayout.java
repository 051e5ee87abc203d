/*
 * SwipeRefreshLayout whose check for whether the child can still scroll up goes to a callback when
 * one is set, and to the default check otherwise. SwipeRefreshLayout starts a pull-to-refresh only
 * when that check is false.
 */
package com.welmerix.rateraide.browser;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class BrowserSwipeRefreshLayout extends SwipeRefreshLayout {

    private CanChildScrollUpCallback canChildScrollUpCallback;

    public BrowserSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        return canChildScrollUpCallback != null
                ? canChildScrollUpCallback.canChildScrollUp()
                : super.canChildScrollUp();
    }

    public  void setCanChildScrollUpCallback(CanChildScrollUpCallback callback) {
        canChildScrollUpCallback = callback;
    }

    public interface CanChildScrollUpCallback {
        boolean canChildScrollUp();
    }
}
