/*
 * Robolectric tests of the desktop tab of MainActivity. Each test writes a task map under
 * tasks/u1/desktop through TestSupport, starts the activity with open(), and then inspects the
 * pager and the block cards it finds by walking the view tree. The @Before hook signs in u1 before
 * any write. open() must run before cards(), desktop() or tapTab(), because those helpers read
 * main and pager. Card text and title colour are checked on screen, and started intents show where
 * taps hand off, to the browser or to BarStateStore flags.
 */
package com.welmerix.rateraide.desktop;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.welmerix.rateraide.MainActivity;
import com.welmerix.rateraide.R;
import com.welmerix.rateraide.TestSupport;
import com.welmerix.rateraide.browser.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DesktopFragmentTest {
    /**
     * Expected ARGB title colours for a card whose block is flagged seen and for one that is not,
     * compared against getCurrentTextColor().
     */
    private static final int VISITED = 0xFF660099;
    private static final int UNVISITED = 0xFF1A0DAB;

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ViewPager pager;

    @Before
    public void signIn() {
        // Every task path written below sits under this uid.
        TestSupport.signIn("u1", true);
    }

    /** A desktop task as the browser extension writes it: b3 on the right repeats b1's result. */
    public static Map<String, Object> desktopTask(String taskId, long age) {
        // Blocks are grouped by side, and list order gives card order: cards 0 and 1 come from
        // left, card 2 from right.
        Map<String, Object> blocks = new HashMap<>();
        blocks.put("left", Arrays.asList(block("b1", "1", "Red shoes", "https://www.shoes.example/red"),
                block("b2", "2", "Boots", "https://www.boots.example/")));
        blocks.put("right", Arrays.asList(block("b3", "A", "Red shoes again", "https://www.shoes.example/red")));
        Map<String, Object> task = new HashMap<>();
        // acquireTime lies age ms in the past: 60000L gives a one-minute-old task, 3 * 3600000L a
        // three-hour-old one that the tab treats as stale.
        task.put("acquireTime", System.currentTimeMillis() - age);
        task.put("taskId", taskId);
        // The trailing space checks trimming, since the view is expected to show "red shoes".
        task.put("query", "red shoes ");
        task.put("locale", "en-US");
        task.put("blocks", blocks);
        return task;
    }

    /**
     * Type is always WEB. Keys and values are paired by index, so the two arrays must keep the
     * same length and order.
     */
    private static Map<String, Object> block(String id, String label, String title, String url) {
        Map<String, Object> block = new HashMap<>();
        String[] keys = {"id", "label", "title", "type", "url"};
        String[] values = {id, label, title, "WEB", url};
        for (int i = 0; i < keys.length; i++) {
            block.put(keys[i], values[i]);
        }
        return block;
    }

    @Test
    public void desktopTaskShowsOneCardPerBlockAndTabsSwitchPages() {
        TestSupport.write("tasks/u1/desktop", desktopTask("dt1", 60000L));
        open();
        // A fresh task selects the desktop page, position 3, as soon as the activity opens.
        assertEquals(3, pager.getCurrentItem());
        List<View> cards = cards();
        assertEquals(3, cards.size());
        assertEquals("Red shoes", text(cards.get(0), R.id.title));
        assertEquals("shoes.example/red", text(cards.get(0), R.id.url));
        // b1 shares url and type with b3, whose label is A, so b1's card reads "Dupe A".
        assertEquals("Dupe A", text(cards.get(0), R.id.dupe));
        assertEquals("Boots", text(cards.get(1), R.id.title));
        assertEquals("Red shoes again", text(cards.get(2), R.id.title));
        assertTrue(texts(desktop().getView()).containsAll(Arrays.asList("Query:", "red shoes", "Locale:", "en-US")));
        // Writing null deletes the url of left block index 1 (b2) while the activity runs, and the
        // card is expected to update in place with an empty url.
        TestSupport.write("tasks/u1/desktop/blocks/left/1/url", null);
        assertEquals("a block without a url shows none", Arrays.asList("Boots", ""), Arrays.asList(text(cards().get(1), R.id.title), text(cards().get(1), R.id.url)));

        // Each of the four tabs must select its page, with that page's fragment added and its view
        // a direct child of the pager.
        for (int position : new int[]{0, 1, 2, 3}) {
            tapTab(position);
            assertEquals(position, pager.getCurrentItem());
            Fragment page = main.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
            assertTrue(page.isAdded() && page.getView().getParent() == pager);
        }
    }

    @Test
    public void cardTapOpensBrowserAtThatBlock() {
        TestSupport.write("tasks/u1/desktop", desktopTask("dt1", 60000L));
        open();
        // Card 1 is left block b2, so the intent for BrowserActivity carries that block id and the
        // parcelled task.
        cards().get(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("b2", intent.getStringExtra("blockId"));
        assertEquals("dt1", ((DesktopTask) intent.getParcelableExtra("task")).getTaskId());
        assertFalse(intent.getBooleanExtra("flipped", true));
    }

    @Test
    public void longTapMarksBlockSeenAndClearVisitedLinksClearsIt() {
        TestSupport.write("tasks/u1/desktop", desktopTask("dt1", 60000L));
        open();
        // A long press views the block url outside the app and records b1 as seen for task dt1.
        cards().get(0).performLongClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.shoes.example/red", view.getDataString());
        assertTrue(BarStateStore.getFlag("b1", "dt1", main));

        // The pause/resume cycle and idle come before the colour checks, which expect b1's title
        // in the visited colour and b2's in the unvisited one.
        controller.pause().resume();
        TestSupport.idle();
        assertEquals(VISITED, titleColor(cards().get(0)));
        assertEquals(UNVISITED, titleColor(cards().get(1)));

        // The overflow menu's clear-visited item must be visible on this tab. Firing its listener
        // resets b1's flag and restores the unvisited colour.
        main.findViewById(R.id.overflow_item).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem clear = popup.getMenu().findItem(R.id.action_clear_visited_links);
        assertTrue(clear.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(clear);
        assertFalse(BarStateStore.getFlag("b1", "dt1", main));
        assertEquals(UNVISITED, titleColor(cards().get(0)));
    }

    @Test
    public void onlyRecentNewTasksShowAndSwitchTabs() {
        // A three-hour-old task leaves the pager on page 0 with no cards, yet the controls
        // container stays visible.
        TestSupport.write("tasks/u1/desktop", desktopTask("old", 3 * 3600000L));
        open();
        assertEquals("stale task", 0, pager.getCurrentItem());
        assertEquals(0, cards().size());
        assertEquals(View.VISIBLE, desktop().getView().findViewById(R.id.controls_container).getVisibility());

        // A fresh task written while the activity runs switches to page 3 without reopening.
        TestSupport.write("tasks/u1/desktop", desktopTask("dt1", 60000L));
        assertEquals(3, pager.getCurrentItem());
        tapTab(0);
        // Rewriting the same taskId with a new query updates the text but does not pull the user
        // back from tab 0.
        Map<String, Object> same = desktopTask("dt1", 60000L);
        same.put("query", "blue shoes");
        TestSupport.write("tasks/u1/desktop", same);
        assertEquals("same task id", 0, pager.getCurrentItem());
        assertTrue(texts(desktop().getView()).contains("blue shoes"));

        // On the hub tab with the start button pressed, a new task dt2 loads into the desktop
        // fragment but the pager stays on 2.
        tapTab(2);
        main.findViewById(R.id.start_button).performClick();
        TestSupport.write("tasks/u1/desktop", desktopTask("dt2", 60000L));
        assertEquals("hub during a session", 2, pager.getCurrentItem());
        assertEquals("dt2", desktop().getTask().getTaskId());

        tapTab(3);
        // Deleting the task node sends the pager back to 0 and empties the cards.
        TestSupport.write("tasks/u1/desktop", null);
        assertEquals("task gone", 0, pager.getCurrentItem());
        assertEquals(0, cards().size());
    }

    private void open() {
        // setup() takes the activity through create, start, resume and visible. idle() then lets
        // pending work finish before the pager is looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        TestSupport.idle();
        pager = (ViewPager) main.findViewById(R.id.viewpager);
    }

    private void tapTab(int position) {
        ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(position).performClick();
        TestSupport.idle();
    }

    private DesktopFragment desktop() {
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, and position
        // 3 is the desktop tab.
        return (DesktopFragment) main.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":3");
    }

    private List<View> cards() {
        return cards(main);
    }

    /** The block cards of the desktop tab, in the order shown. */
    public static List<View> cards(MainActivity main) {
        List<View> cards = new ArrayList<>();
        collectCards(main.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":3").getView(), cards);
        return cards;
    }

    /**
     * Depth-first walk that adds the parent of any view whose id is url, visiting children in
     * index order. A card with an empty url still has that view, so it is still found.
     */
    private static void collectCards(View view, List<View> cards) {
        if (view.getId() == R.id.url) {
            cards.add((View) view.getParent());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCards(((ViewGroup) view).getChildAt(i), cards);
            }
        }
    }

    /**
     * Collects the text of every TextView beneath the view, depth first in child order. Other leaf
     * views add nothing.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static int titleColor(View card) {
        // Returns the colour for the view's current state as an ARGB int, the same form as VISITED
        // and UNVISITED.
        return ((TextView) card.findViewById(R.id.title)).getCurrentTextColor();
    }
}
