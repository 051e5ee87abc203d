/*
 * Robolectric tests of the hub tab (page 2), whose WebView page reports task details to
 * MainActivity through a JavaScript interface named RA. load() mimics navigation by calling the
 * WebViewClient page callbacks, and post() mimics the page script by invoking RA's methods by
 * reflection. The activity's current task, timer totals, toasts and started intents are then
 * checked. The @Before hook signs in, opens the activity and selects the hub tab, and web is
 * fetched only after that tab is shown. Menu actions go through the overflow item and the latest
 * PopupMenu's listener.
 */
package com.welmerix.rateraide.hub;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.welmerix.rateraide.MainActivity;
import com.welmerix.rateraide.R;
import com.welmerix.rateraide.TestSupport;
import com.welmerix.rateraide.browser.BrowserActivityTest;
import com.welmerix.rateraide.util.AppPrefs;
import com.welmerix.rateraide.util.DisplayUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HubFragmentTest {
    /**
     * A show page for task 42, and a new-task page that the app handles as a submit.
     */
    private static final String TASK_URL = "https://www.raterhub.com/evaluation/rater/task/show?taskIds=42";
    private static final String NEW_TASK_URL = "https://www.raterhub.com/evaluation/rater/task/new-task?taskIds=43";
    /**
     * One minute in ms. Task ages and the expected expiry text are built from it.
     */
    private static final long MINUTE = 60000L;

    private MainActivity main;
    private ViewPager pager;
    private WebView web;

    @Before
    public void openHubTab() {
        TestSupport.signIn("u1", true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        pager = (ViewPager) main.findViewById(R.id.viewpager);
        tapTab(2);
        // Read after tapTab(2), so the hub fragment's view exists.
        web = webOf(main);
    }

    private static WebView webOf(MainActivity main) {
        return main.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2").getView().findViewById(R.id.webView);
    }

    @Test
    public void tabTapShowsHubAndTaskInfoReachesTimer() throws Exception {
        assertEquals(2, pager.getCurrentItem());
        assertEquals(AppPrefs.evaluationUrl, lastLoaded());
        load(TASK_URL);
        // Posts a 30-minute-old task with aet 600000 ms. getTaskInfo is expected to give the
        // shortened type, aet in seconds (600) and 1, comma-joined, and getTotalTime to equal aet.
        postTask(30 * MINUTE, "Experimental Search");
        assertEquals("42", main.getCurrentTask().getTaskId());
        assertEquals(TASK_URL, main.getCurrentTask().getHubUrl());
        assertEquals("EXP Search,600,1", main.getTaskInfo());
        assertEquals(600000L, main.getTotalTime());

        // The hub's chrome client is expected to deny page permission requests and geolocation
        // prompts.
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        final List<String> answers = new ArrayList<>();
        chrome.onPermissionRequest(BrowserActivityTest.permissionRequest(answers));
        chrome.onGeolocationPermissionsShowPrompt("https://www.raterhub.com", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " location " + allow);
            }
        });
        assertEquals(Arrays.asList("denied", "https://www.raterhub.com location false"), answers);
    }

    @Test
    public void newTaskPageSubmitsRunningTask() {
        // With the timer started, the new-task page counts one submitted task and shows the
        // did-submit toast.
        main.findViewById(R.id.start_button).performClick();
        TestSupport.idle();
        assertTrue(main.isActive());
        load(NEW_TASK_URL);
        assertEquals(1, main.getTaskCount());
        assertEquals(main.getString(R.string.message_did_submit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void taskInfoShowsExpiryMessage() throws Exception {
        load(TASK_URL);
        postTask(30 * MINUTE, "Search");
        // Acquired 30 minutes ago, the task is expected to show 90 minutes left, which puts expiry
        // two hours after acquisition.
        assertEquals("Expires in " + DisplayUtils.formatDurationRounded(90 * MINUTE, false), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openInBrowserSendsTaskPageOutAndTimerKeepsTask() throws Exception {
        load(TASK_URL);
        postTask(30 * MINUTE, "Search");
        // Opening the task page outside the app sends the WebView back to the home page but keeps
        // the current task's hub url.
        menu(R.id.action_open_in_browser);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(TASK_URL, view.getDataString());
        assertEquals(AppPrefs.evaluationUrl, lastLoaded());
        assertEquals(TASK_URL, main.getCurrentTask().getHubUrl());

        // A second activity instance is expected to load TASK_URL in its hub.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        assertEquals("restarted hub", TASK_URL, shadowOf(webOf(again)).getLastLoadedUrl());
    }

    @Test
    public void reloadLoadsHomePage() {
        load(TASK_URL);
        assertFalse(AppPrefs.evaluationUrl.equals(lastLoaded()));
        menu(R.id.action_reload_index_page);
        assertEquals(AppPrefs.evaluationUrl, lastLoaded());
    }

    @Test
    public void expiryMessageRules() throws Exception {
        load(TASK_URL);
        // Neither a task half a minute old nor one posted while the timer runs produces an expiry
        // toast.
        postTask(MINUTE / 2, "Search");
        main.findViewById(R.id.start_button).performClick();
        postTask(30 * MINUTE, "Search");
        assertEquals("just acquired, then timer running", 0, ShadowToast.shownToastCount());

        // The second start click and a tab round trip are followed by an "Expires in" toast.
        main.findViewById(R.id.start_button).performClick();
        tapTab(0);
        tapTab(2);
        assertTrue("hub tab shown again", ShadowToast.getTextOfLatestToast().startsWith("Expires in "));
        // A three-hour-old task posted within the same minute adds no toast, so the count stays 1.
        postTask(3 * 60 * MINUTE, "Search");
        assertEquals("once a minute", 1, ShadowToast.shownToastCount());

        SharedPreferences prefs = main.getSharedPreferences(AppPrefs.optionsPrefsName, 0);
        // Moving the stored LastExpiryDisplay time back one minute allows another toast. At three
        // hours old the task now reads as expired.
        prefs.edit().putLong("LastExpiryDisplay", prefs.getLong("LastExpiryDisplay", 0) - MINUTE).apply();
        postTask(3 * 60 * MINUTE, "Search");
        assertEquals("Task expired", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badTaskInfoIdleSubmitAndExpiredTask() throws Exception {
        load(TASK_URL);
        // Both an empty string and JSON with only a taskId must be rejected without setting a
        // current task.
        post("postTaskInfo", "");
        post("postTaskInfo", "{\"taskId\":\"42\"}");
        assertNull(main.getCurrentTask());

        // postTaskExpired takes no argument and sends the WebView back to the home page.
        post("postTaskExpired");
        assertEquals(AppPrefs.evaluationUrl, lastLoaded());

        // With the timer not running, a new-task page is ignored with the did-ignore-submit toast.
        load(NEW_TASK_URL);
        assertEquals(main.getString(R.string.message_did_ignore_submit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isActive());
    }

    @Test
    public void openInBrowserOffTaskPageStaysAndMenuFollowsTab() {
        String help = "https://www.raterhub.com/evaluation/rater/help";
        // loadUrl sets the shadow's last loaded url, and load() then reports that page as started
        // and finished.
        web.loadUrl(help);
        load(help);
        // Off a task page, open-in-browser sends the current url out and leaves the WebView where
        // it was.
        menu(R.id.action_open_in_browser);
        assertEquals(help, shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(help, lastLoaded());

        // On the first tab, both hub menu items are hidden.
        tapTab(0);
        main.findViewById(R.id.overflow_item).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertFalse(menu.findItem(R.id.action_open_in_browser).isVisible() || menu.findItem(R.id.action_reload_index_page).isVisible());
    }

    private void tapTab(int position) {
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getChildAt(position).performClick();
        TestSupport.idle();
        // Each tap must select the matching page, so a tab that fails to switch stops the test
        // here.
        assertEquals(position, pager.getCurrentItem());
    }

    private String lastLoaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private void load(String url) {
        // Calls onPageStarted and then onPageFinished, the order a real navigation reports.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        TestSupport.idle();
    }

    /** What assets/script.js posts for a task acquired `age` ago (times in ms). */
    private void postTask(long age, String type) throws Exception {
        // Truncates now to whole seconds, so 1234567 ms becomes 1234000.
        long now = System.currentTimeMillis() / 1000L * 1000L;
        // aet 600000 ms is what getTaskInfo shows as 600.
        post("postTaskInfo", new JSONObject().put("acquire", now - age).put("aet", 600000L)
                .put("taskId", "42").put("type", type).put("url", TASK_URL).toString());
    }

    private void post(String name, String... args) throws Exception {
        // The RA object comes from the shadow. A call with no args looks up the no-argument
        // method, and otherwise the one taking a single String.
        Object ra = shadowOf(web).getJavascriptInterface("RA");
        Method method = args.length == 0 ? ra.getClass().getMethod(name) : ra.getClass().getMethod(name, String.class);
        // Lets the reflective call go through even if the interface class is not public.
        method.setAccessible(true);
        method.invoke(ra, (Object[]) args);
        TestSupport.idle();
    }

    private void menu(int id) {
        main.findViewById(R.id.overflow_item).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(id);
        // A hidden item fails the test here, before its listener is fired.
        assertTrue(item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        TestSupport.idle();
    }
}
