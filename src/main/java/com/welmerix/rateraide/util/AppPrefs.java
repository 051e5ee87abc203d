/*
 * Holds app-wide constants and mutable static values (status codes, paging limits, test product
 * identifiers, timing intervals, preference store names, cached account fields and request
 * endpoints) and one routine that wipes the named preference stores. The store-name fields are the
 * names passed to getSharedPreferences, so clearAllPreferences reaches only the stores whose names
 * it reads; a store name added here stays untouched by the wipe unless a matching clear is added
 * there. All fields are public, static and non-final, so any class can read or reassign them at
 * run time.
 */
package com.welmerix.rateraide.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPrefs {

    public static int statusError = 2;
    public static int statusOk = 1;
    public static int pageSize = 8;
    public static int maxPages = 9;
    /**
     * defaultStatus copies statusOk's value once at class load, so reassigning statusOk later does
     * not change defaultStatus.
     */
    public static int defaultStatus = statusOk;
    public static String defaultAmount = "1000";
    public static String testCanceledSku = "android.test.canceled";
    public static String testRefundedSku = "android.test.refunded";
    public static String testUnavailableSku = "android.test.item_unavailable";
    /**
     * 13500 ms is 13.5 seconds.
     */
    public static int checkIntervalMs = 13500;
    public static String pendingToken = "";

    /**
     * 60 × 60 × 1000 = 3,600,000 ms; the product is computed in int and fits before widening to
     * long.
     */
    public static long hourMillis = 60 * 60 * 1000;

    public static String localEditsPrefsName = "LocalEditsData";
    public static String defaultPrefsName = "";
    public static String taskPrefsName = "TaskData";
    public static String taskStatePrefsName = "TaskState";
    public static String trackerPrefsName = "TrackerData";
    public static String typePrefsName = "TypeData";
    public static String accountPrefsName = "AccountData";
    public static String optionsPrefsName = "OptionsData";
    public static String viewPrefsName = "ViewData";

    public static String cachedUserId = "";
    public static String cachedSessionKey = "";
    public static String cachedEmail = "";

    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, twice hourMillis.
     */
    public static long twoHoursMillis = 2 * 60 * 60 * 1000;

    public static long fastDelayMs = 2000;

    public static String blockHtmlUrl = "https://www.raterhub.com/block_html";
    public static String evaluationUrl = "https://www.raterhub.com/evaluation/rater";
    public static String urlEndpoint = "https://www.raterhub.com/url";
    public static String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.104 Safari/537.36";

    // Clears every preference store except the local edits data.
    public static void clearAllPreferences(Activity activity) {
        // Each store is cleared with commit, which writes synchronously, so the method returns
        // only after every listed store is written; localEditsPrefsName is never opened here.
        SharedPreferences p = activity.getSharedPreferences(AppPrefs.defaultPrefsName, Context.MODE_PRIVATE);
        p.edit().clear().commit();

        p = activity.getSharedPreferences(AppPrefs.taskPrefsName, Context.MODE_PRIVATE);
        p.edit().clear().commit();

        p = activity.getSharedPreferences(AppPrefs.taskStatePrefsName, Context.MODE_PRIVATE);
        p.edit().clear().commit();

        p = activity.getSharedPreferences(AppPrefs.trackerPrefsName, Context.MODE_PRIVATE);
        p.edit().clear().commit();

        p = activity.getSharedPreferences(AppPrefs.typePrefsName, Context.MODE_PRIVATE);
        p.edit().clear().commit();

        p = activity.getSharedPreferences(AppPrefs.accountPrefsName, Context.MODE_PRIVATE);
        p.edit().clear().commit();

        p = activity.getSharedPreferences(AppPrefs.optionsPrefsName, Context.MODE_PRIVATE);
        p.edit().clear().commit();

        p = activity.getSharedPreferences(AppPrefs.viewPrefsName, Context.MODE_PRIVATE);
        p.edit().clear().commit();

        // The default preferences store is separate from the named stores above, so it needs its
        // own clear step.
        p = PreferenceManager.getDefaultSharedPreferences(activity);
        p.edit().clear().commit();
    }

}
