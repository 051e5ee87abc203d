package com.welmerix.rateraide.browser;

import android.app.Activity;
import android.webkit.WebView;

import com.welmerix.rateraide.util.AppPrefs;

import java.io.IOException;

/**
 * The block tabs' WebView, which presents itself to sites as a desktop browser.
 */
public class BrowserWebView extends WebView {

    public BrowserWebView(Activity activity) throws IOException {
        super(activity);
        // Every page this view loads sends AppPrefs.userAgent in place of the WebView default.
        getSettings().setUserAgentString(AppPrefs.userAgent);
    }
}
