/*
 * Checks BrowserActivity opened from a desktop task card on MainActivity. The browser shows one
 * tab per block, with the search page first, and tab clicks and swipes are mirrored into a live
 * send-to-desktop event. Web views are kept across view rebuilds, and page requests for camera and
 * location are refused. Query bar terms are edited and saved per task, and send-to-desktop events
 * are written. URLs sent to the device are opened under nonce and timing rules, and
 * open-in-browser has a fallback. Setup signs in, writes a color list and a desktop task, then
 * shows main; open builds the browser from the card's intent after a parcel round trip.
 */
package com.welmerix.rateraide.browser;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.welmerix.rateraide.MainActivity;
import com.welmerix.rateraide.R;
import com.welmerix.rateraide.TestSupport;
import com.welmerix.rateraide.desktop.DesktopSerpBlock;
import com.welmerix.rateraide.desktop.BarStateStore;
import com.welmerix.rateraide.querybar.BarState;
import com.welmerix.rateraide.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.welmerix.rateraide.desktop.DesktopFragmentTest.cards;
import static com.welmerix.rateraide.desktop.DesktopFragmentTest.desktopTask;
import static com.welmerix.rateraide.desktop.DesktopFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private MainActivity main;
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity browser;
    private ViewPager pager;

    @Before
    public void openDesktopTab() {
        TestSupport.signIn("u1", true);
        // Three colors, given to highlighted terms in list order; the first, #FFFF00, reads back
        // as 0xFFFFFF00 with full alpha.
        TestSupport.write("users/u1/prefs/querybar-color-list", Arrays.asList("#FFFF00", "#00FFFF", "#FF00FF"));
        TestSupport.write("tasks/u1/desktop", desktopTask("dt1", 60000L));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
    }

    @Test
    public void blockOpensWithOneTabPerBlockSearchPageFirstAndTabsSwitchPages() {
        open(1);
        ViewGroup tabs = (ViewGroup) browser.findViewById(R.id.sliding_tabs);
        // The tabs are the search page, whose title is empty, followed by the blocks labelled 1
        // and 2.
        assertEquals("b3 repeats b1", 3, tabs.getChildCount());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("", "1", "2"), Arrays.asList(title(0), title(1), title(2)));
        assertTrue(texts(tabs.getChildAt(2)).contains("2"));
        assertTrue(tab(0).getBlock() instanceof DesktopSerpBlock);
        assertEquals("https://www.google.com/search?q=red+shoes&pws=0", tab(0).getBlockUrl());
        // The browser opens on the block at position 2, and that block's id is written to the live
        // event.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("b2", TestSupport.read("events/u1/send-to-desktop-live/blockId"));

        // A tab click selects its page, starts loading b1 and moves the live event to it.
        tabs.getChildAt(1).performClick();
        TestSupport.idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("b1", tab(1).getBlock().getId());
        assertTrue(tab(1).isLoadingInProgress());
        assertEquals("b1", TestSupport.read("events/u1/send-to-desktop-live/blockId"));

        // Selecting a page directly, as a swipe does, also selects the matching tab.
        pager.setCurrentItem(2);
        TestSupport.idle();
        assertTrue("a swipe selects its tab", tabs.getChildAt(2).isSelected() && !tabs.getChildAt(1).isSelected());
        assertEquals("b2", TestSupport.read("events/u1/send-to-desktop-live/blockId"));

        BrowserTabFragment shown = tab(2);
        // Detaching and attaching makes the tab's view again; the same WebView must come back as
        // the container's first child, keeping its page.
        browser.getFragmentManager().beginTransaction().detach(shown).commitNow();
        browser.getFragmentManager().beginTransaction().attach(shown).commitNow();
        assertEquals("a tab's view made again holds its web view", shown.getWebView(), ((ViewGroup) shown.getView().findViewById(R.id.web_container)).getChildAt(0));

        WebChromeClient chrome = shadowOf(shown.getWebView()).getWebChromeClient();
        final List<String> answers = new ArrayList<>();
        // The camera and microphone request is denied and the location prompt is answered false;
        // answers are listed in call order.
        chrome.onPermissionRequest(permissionRequest(answers));
        chrome.onGeolocationPermissionsShowPrompt("https://www.boots.example", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " location " + allow);
            }
        });
        assertEquals(Arrays.asList("denied", "https://www.boots.example location false"), answers);

        // Choosing the search tab marks the live event inactive.
        tabs.getChildAt(0).performClick();
        TestSupport.idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(true, TestSupport.read("events/u1/send-to-desktop-live/inactive"));

        ViewPager mainPager = (ViewPager) main.findViewById(R.id.viewpager);
        mainPager.setCurrentItem(2);
        assertTrue(((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(2).isSelected());
        // Main's own pager still updates its tabs and stores its position in view prefs while the
        // browser is open.
        assertEquals("MainActivity keeps its own page listener", 2, main.getSharedPreferences(AppPrefs.viewPrefsName, 0).getInt("PagerPosition", -1));
    }

    @Test
    public void queryBarTapAddEditDeleteKeptPerTask() {
        open(1);
        assertEquals(Arrays.asList("red", "shoes"), terms());
        // Tapping a term gives it the next list color, saves the bar state for task dt1, and loads
        // a javascript URL carrying that color into the shown page.
        termButton(0).performClick();
        TestSupport.idle();
        assertEquals(0xFFFFFF00, BarStateStore.loadBarState("dt1", browser).getItem(0).getHighlightColor());
        String highlight = shadowOf(tab(2).getWebView()).getLastLoadedUrl();
        assertTrue(highlight, highlight.startsWith("javascript:var hilites=") && highlight.contains("#FFFF00"));

        browser.findViewById(R.id.querybar_add_button).performClick();
        // Add appends heels, a long press on the second term renames it, and neutral on the first
        // term deletes it, leaving sandals then heels.
        edit("heels", AlertDialog.BUTTON_POSITIVE);
        termButton(1).performLongClick();
        edit("sandals", AlertDialog.BUTTON_POSITIVE);
        termButton(0).performLongClick();
        edit(null, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("sandals", "heels"), terms());
        // A held press goes through the touch path and the long-press timeout, unlike
        // performLongClick; its dialog is closed with the negative button.
        hold(termButton(0));
        edit(null, AlertDialog.BUTTON_NEGATIVE);
        BarState saved = BarStateStore.loadBarState("dt1", browser);
        assertEquals(0xFFFF00FF, saved.getItem(0).getHighlightColor());
        assertEquals(0xFF00FFFF, saved.getItem(1).getHighlightColor());

        // Terms are kept per task: reopening for dt1 shows the edits, while a new desktop task dt2
        // starts again from its own query.
        controller.pause().stop().destroy();
        open(0);
        assertEquals(Arrays.asList("sandals", "heels"), terms());
        controller.pause().stop().destroy();
        TestSupport.write("tasks/u1/desktop", desktopTask("dt2", 60000L));
        open(0);
        assertEquals(Arrays.asList("red", "shoes"), terms());
    }

    @Test
    public void sendToDesktopWritesEvent() {
        open(1);
        // The nonce is taken from the wall clock, so it can be no earlier than this.
        long before = System.currentTimeMillis();
        browser.findViewById(R.id.overflow_item).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem send = popup.getMenu().findItem(R.id.action_send_to_desktop);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(send);
        TestSupport.idle();
        Map<?, ?> event = (Map<?, ?>) TestSupport.read("events/u1/send-to-desktop");
        assertEquals("b2", event.get("blockId"));
        assertEquals("2", event.get("blockLabel"));
        assertEquals("dt1", event.get("taskId"));
        assertEquals("https://www.boots.example/", event.get("url"));
        assertTrue((Long) event.get("nonce") >= before);
        assertEquals("Opened on desktop", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urlSentToDeviceOpensOnceANewNonceComes() throws Exception {
        sendToDevice(1L, "https://www.one.example/");
        // A URL already present when the browser opens counts as the first snapshot and is not
        // opened.
        open(1);
        assertNull(shadowOf(browser).getNextStartedActivity());
        // Real time must pass here, because a new nonce within 500 ms of the last one is not acted
        // on.
        Thread.sleep(500);
        sendToDevice(2L, "https://www.two.example/");
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.two.example/", view.getDataString());
        // Opening records the nonce it acted on, and main starts nothing.
        assertEquals(2L, TestSupport.read("events/u1/send-to-device/opened"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sentUrlRules() throws Exception {
        open(1);
        sendToDevice(1L, "https://www.one.example/");
        sendToDevice(2L, "https://www.two.example/");
        assertNull("first snapshot, then within 500 ms", shadowOf(browser).getNextStartedActivity());
        Thread.sleep(500);
        sendToDevice(2L, "https://www.again.example/");
        assertNull("same nonce", shadowOf(browser).getNextStartedActivity());
        sendToDevice(3L, null);
        assertNull("no url", shadowOf(browser).getNextStartedActivity());
        // With a package of that name installed, the browser opens nothing.
        PackageInfo mera = new PackageInfo();
        mera.packageName = "com.raterhub.mera";
        shadowOf(browser.getPackageManager()).installPackage(mera);
        sendToDevice(4L, "https://www.four.example/");
        assertNull("the named app installed", shadowOf(browser).getNextStartedActivity());
    }

    @Test
    public void openInBrowserFallsBackWithoutCustomTabsService() {
        open(1);
        browser.findViewById(R.id.open_in_browser_item).performClick();
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals("https://www.boots.example/", view.getDataString());
        // Without a custom tabs service, the plain view intent still carries the title visibility
        // extra set to 1 and no keep-alive extra.
        assertEquals(1, view.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0));
        assertNull(view.getParcelableExtra("android.support.customtabs.extra.KEEP_ALIVE"));
    }

    /** Taps a desktop card and opens what it starts, passed through a parcel as the system does. */
    private void open(int card) {
        cards(main).get(card).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Writing the intent to a parcel and reading it back puts its extras through marshalling,
        // as a real delivery would.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The app's class loader lets Parcelable extras of app types be read from the unmarshalled
        // intent.
        delivered.setExtrasClassLoader(BrowserActivity.class.getClassLoader());
        controller = Robolectric.buildActivity(BrowserActivity.class, delivered).setup();
        browser = controller.get();
        TestSupport.idle();
        pager = (ViewPager) browser.findViewById(R.id.viewpager);
    }

    /** A web page's request for the camera and microphone, noting the answer in answers. */
    public static PermissionRequest permissionRequest(final List<String> answers) {
        // The origin and resources are fixed. grant and deny only note their call in answers, so
        // the test sees which one the client chose.
        return new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse("https://www.boots.example");
            }

            @Override
            public String[] getResources() {
                return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answers.add("granted " + Arrays.toString(resources));
            }

            @Override
            public void deny() {
                answers.add("denied");
            }
        };
    }

    /** Presses the view for longer than a long press, then lets go. */
    private static void hold(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling past the long-press timeout plus 200 ms lets the long press fire while the finger
        // is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // The up event keeps the down time, so both events form one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private void sendToDevice(long nonce, String url) {
        Map<String, Object> event = new HashMap<>();
        event.put("nonce", nonce);
        // A null url is written as it is, so the no-url rule can be checked.
        event.put("url", url);
        TestSupport.write("events/u1/send-to-device", event);
    }

    private BrowserTabFragment tab(int position) {
        // Found by the tag that FragmentPagerAdapter gives each page, which exists only once the
        // pager has made that position.
        return (BrowserTabFragment) browser.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    private String title(int position) {
        return pager.getAdapter().getPageTitle(position).toString();
    }

    private Button termButton(int index) {
        return (Button) ((ViewGroup) browser.findViewById(R.id.querybar_buttons)).getChildAt(index);
    }

    private List<String> terms() {
        List<String> terms = new ArrayList<>();
        ViewGroup buttons = (ViewGroup) browser.findViewById(R.id.querybar_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            terms.add(((Button) buttons.getChildAt(i)).getText().toString());
        }
        return terms;
    }

    private void edit(String term, int button) {
        // Draining first lets the dialog opened by the last click be shown before it is read.
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (term != null) {
            ((EditText) dialog.findViewById(R.id.term)).setText(term);
        }
        dialog.getButton(button).performClick();
        // Draining after the button press lets its edit and save land before the caller checks the
        // terms.
        TestSupport.idle();
    }
}
