/*
 * Checks that database changes reach screens that are already up. A new session appears on main's
 * today page, and a removed subscription sends main to sign-in, but only once it resumes. Week and
 * date offset prefs reload an open month summary with new bounds. Remote prefs land in
 * FirebaseActivity's static fields, and the flip menu writes its toggle back. Those fields are
 * static and the default zone is global, so restore resets them after each test and none leaks
 * into the next.
 */
package com.welmerix.rateraide;

import android.content.Intent;

import com.welmerix.rateraide.model.Day;
import com.welmerix.rateraide.model.Month;
import com.welmerix.rateraide.model.Session;
import com.welmerix.rateraide.summary.SummaryActivity;
import com.welmerix.rateraide.util.AppPrefs;
import com.welmerix.rateraide.util.DisplayUtils;
import com.welmerix.rateraide.util.TimeUtils;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.Collections;

import static com.welmerix.rateraide.summary.SummaryActivityTest.cards;
import static com.welmerix.rateraide.summary.SummaryActivityTest.session;
import static com.welmerix.rateraide.summary.SummaryActivityTest.todayPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Read when the test instance is made, so restore can put back the zone a test replaced.
     */
    private final DateTimeZone defaultZone = DateTimeZone.getDefault();

    @After
    public void restore() {
        // These static fields outlive every activity, so each is reset after a test to keep the
        // next test from seeing its values.
        FirebaseActivity.dateOffset = 0;
        FirebaseActivity.weekOffset = 0;
        FirebaseActivity.querybarColorList = AppPrefs.pendingToken;
        FirebaseActivity.flipDesktopSides = false;
        DateTimeZone.setDefault(defaultZone);
    }

    @Test
    public void sessionWrittenWhileMainIsShownReachesTheTodayPage() {
        TestSupport.signIn("u1", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        String day = new Day(TimeUtils.now()).getTitle();
        assertEquals(Collections.singletonList(day + "|0| session|100.0%|TODAY / No sessions"), cards(todayPage(main)));

        // The session is written while main is already shown, so the today card must change
        // without main being rebuilt.
        Session a = session("a", TimeUtils.now().toDateTime().plusHours(1), 30, 45, "Experimental,60,1", 2);
        assertEquals(day + "|30|1 session, 2 task|150.0%|TODAY / a|30|" + DisplayUtils.formatDateRange(a.getStart(), a.getStop())
                + ", 2 task|150.0%|Android", cards(todayPage(main)).get(0));
    }

    @Test
    public void subscriptionEndingWhileMainIsPausedTakesEffectOnResume() {
        TestSupport.signIn("u1", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        // One pause and resume round runs before the final pause, so a screen that has resumed
        // once must still stop hearing changes when paused again.
        controller.pause().resume().pause();
        // Writing null removes the user's subscriptions.
        TestSupport.write("users/u1/subscriptions", null);
        assertFalse("a paused screen hears no subscription change", controller.get().isFinishing());

        controller.resume();
        TestSupport.idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offsetChangesLoadTheSessionsAgainWithNewBounds() {
        // The device zone is UTC while the month is built in Los Angeles, so counting days in the
        // two zones gives different results; the date-offset step depends on that.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        DateTimeZone la = DateTimeZone.forID("America/Los_Angeles");
        TestSupport.signIn("u1", true);
        session("m", new DateTime(2026, 3, 1, 12, 0, la), 30, 30, "Experimental,60", 1);
        session("w", new DateTime(2026, 2, 27, 12, 0, la), 30, 30, "Experimental,60", 1);
        // At 3:00 UTC on the month's first day this session is still the evening before in Los
        // Angeles, which is eight hours behind.
        session("z", new DateTime(2026, 3, 1, 3, 0, DateTimeZone.UTC), 30, 30, "Experimental,60", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class)
                .putExtra("period", new Month(new DateMidnight(2026, 3, 1, la)));
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        TestSupport.idle();
        String sunday = "Sunday, 3/1/26|30|1 session, 1 task|100.0%";
        // With no offsets, only the Sunday session falls inside the month's single week card; the
        // other two fall on earlier days.
        assertEquals(Collections.singletonList("3/1/26 - 3/7/26|30|1 day, 1 session, 1 task|100.0% / " + sunday),
                cards(summary.findViewById(R.id.fragment_container)));

        // Weeks from Monday: the month's first week starts on 2/23 and holds the two February sessions.
        TestSupport.write("users/u1/prefs/week-offset", 1);
        // The same summary instance is checked with no rebuild, so the pref write alone must
        // reload its sessions.
        assertEquals(Collections.singletonList("2/23/26 - 3/1/26|130|3 day, 3 session, 3 task|100.0% / Friday, 2/27/26|30|1 session, 1 task|100.0% / "
                + "Saturday, 2/28/26|30|1 session, 1 task|100.0% / " + sunday), cards(summary.findViewById(R.id.fragment_container)));

        // A date offset counts days in the device's zone (UTC here): the session at 3:00 UTC moves to March 1.
        TestSupport.write("users/u1/prefs/week-offset", 0);
        // The week offset goes back to zero first, so only the date offset differs from the first
        // load.
        TestSupport.write("users/u1/prefs/date-offset", 1);
        // Both the Sunday session and the one at 3:00 UTC now land on the first day, giving two
        // sessions there.
        assertEquals(Collections.singletonList("3/1/26 - 3/7/26|10|1 day, 2 session, 2 task|100.0% / Sunday, 3/1/26|10|2 session, 2 task|100.0%"),
                cards(summary.findViewById(R.id.fragment_container)));
    }

    @Test
    public void remotePrefsReachTheAppAndTheFlipMenuWritesBack() {
        TestSupport.signIn("u1", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        TestSupport.write("users/u1/prefs/querybar-color-list", Arrays.asList("a", "b"));
        // A list pref reaches the static field as a JSON array string.
        assertEquals("[\"a\",\"b\"]", FirebaseActivity.querybarColorList);

        TestSupport.write("users/u1/prefs/mobile/flip-desktop-sides", true);
        assertTrue(FirebaseActivity.flipDesktopSides);
        // The menu handler is called directly. Each press flips the static field and writes the
        // new value back under the same path, so two presses end at true again.
        main.onMenuItemClick(new RoboMenuItem(R.id.action_flip_sides));
        TestSupport.idle();
        assertFalse(FirebaseActivity.flipDesktopSides);
        assertEquals(false, TestSupport.read("users/u1/prefs/mobile/flip-desktop-sides"));
        main.onMenuItemClick(new RoboMenuItem(R.id.action_flip_sides));
        TestSupport.idle();
        assertTrue(FirebaseActivity.flipDesktopSides);
        assertEquals(true, TestSupport.read("users/u1/prefs/mobile/flip-desktop-sides"));
    }
}
