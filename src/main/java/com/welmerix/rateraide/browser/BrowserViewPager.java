/*
 * Plain ViewPager subclass that adds no behaviour; the AttributeSet constructor lets layouts
 * inflate it.
 */
package com.welmerix.rateraide.browser;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class BrowserViewPager extends ViewPager {

    public BrowserViewPager(Context context) {
        super(context);
    }

    public BrowserViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
