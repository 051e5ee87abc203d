/*
 * Drives the task timer on MainActivity with Joda's clock and the main looper's clock moved
 * together by advance, so the countdown text, the scheduled alarm and the saved session fields can
 * be checked at exact times. start_button starts and halts a session, and timer_button performs
 * the action named by its tag. Saves run on AsyncTask's serial executor and are waited for before
 * the database is read. The static helpers share the static now, so launch must set it before
 * advance is used, and finish frees the clock once the saves have landed.
 */
package com.welmerix.rateraide;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerix.rateraide.services.AlarmReceiver;
import com.welmerix.rateraide.summary.SummaryActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * A fixed start instant in the Los Angeles zone; launch puts both now and Joda's clock here.
     */
    public static final long T0 = new DateTime(2026, 5, 13, 10, 0, DateTimeZone.forID("America/Los_Angeles")).getMillis();
    /**
     * The type key under a session's types node. Its 540 matches the 9:00 countdown and the 540000
     * ms saved for each task.
     */
    static final String TYPE = "EXP Mobile,540";
    static long now;
    ActivityController<MainActivity> controller;
    MainActivity main;

    /** MainActivity of a signed-in, subscribed user, with the app's clock fixed at T0. */
    public static ActivityController<MainActivity> launch() {
        // Reset on every launch, so advances made in a previous test do not carry over.
        now = T0;
        DateTimeUtils.setCurrentMillisFixed(now);
        TestSupport.signIn("u1", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        return controller;
    }

    @Before
    public void setUp() {
        controller = launch();
        main = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        finish();
    }

    /** Frees the clock once the saves still running have landed, so none reaches the next test. */
    public static void finish() throws Exception {
        awaitSaves();
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Waits for the background saves (FirebaseActivity's AsyncTasks) and delivers what they wrote. */
    public static void awaitSaves() throws InterruptedException {
        CountDownLatch saved = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countdown runs only after every save
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        saved.await(5, TimeUnit.SECONDS);
        // Draining then delivers the listener callbacks for what the saves wrote.
        TestSupport.idle();
    }

    /** Moves Joda's clock (the app's "now") and the looper's clock on together. */
    public static void advance(long ms) {
        now += ms;
        DateTimeUtils.setCurrentMillisFixed(now);
        // The looper is moved by the same amount, so ticks and delayed runnables fire as if that
        // time had passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static String tab(MainActivity activity, int id) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        // Always reads from the tab at index 1, whatever page is shown; id picks the text view
        // inside that tab's custom view.
        return ((TextView) tabs.getTabAt(1).getCustomView().findViewById(id)).getText().toString();
    }

    public static void face(MainActivity activity, String action) {
        View button = activity.findViewById(R.id.timer_button);
        // The tag names the action and the click performs it, so no touch position is needed.
        button.setTag(action);
        button.performClick();
    }

    /** The value at path once it equals expected (FirebaseActivity writes from an AsyncTask). */
    public static Object awaitValue(String path, Object expected) throws InterruptedException {
        Object value = TestSupport.read(path);
        // Polls every 100 ms up to 50 times, about five seconds. It returns the last value even if
        // it never matched, so the caller's assert shows what was found.
        for (int i = 0; !Objects.equals(value, expected) && i < 50; i++) {
            Thread.sleep(100);
            value = TestSupport.read(path);
        }
        return value;
    }

    /** Each card row titled title, as its title, subtitle, duration and note texts, and the row. */
    public static List<Object[]> rows(View view, String title) {
        List<Object[]> rows = new ArrayList<>();
        if (view instanceof TextView && view.getId() == R.id.title && title.equals(((TextView) view).getText().toString())) {
            // Climbs from the title to the first ancestor that holds both subtitle and duration
            // views, and takes that ancestor as the row.
            while (view.findViewById(R.id.subtitle) == null || view.findViewById(R.id.duration) == null) {
                view = (View) view.getParent();
            }
            // Slots 0 to 3 hold the title, subtitle, duration and note texts; slot 4 holds the row
            // view, for clicking.
            Object[] row = new Object[5];
            int[] ids = {R.id.title, R.id.subtitle, R.id.duration, R.id.note};
            for (int i = 0; i < 4; i++) {
                row[i] = ((TextView) view.findViewById(ids[i])).getText().toString();
            }
            row[4] = view;
            rows.add(row);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows.addAll(rows(((ViewGroup) view).getChildAt(i), title));
            }
        }
        return rows;
    }

    public static View page(MainActivity activity, int index) {
        // FragmentPagerAdapter tags each fragment with the pager id and position, so this finds a
        // page only once the pager has made it.
        return activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + index).getView();
    }

    @Test
    public void sessionCountsDownSubmitsAlertsAndStops() throws Exception {
        // A do_submit intent before any session is started is refused with a toast and starts
        // nothing.
        controller.newIntent(new Intent("do_submit"));
        advance(1000);
        assertEquals(main.getString(R.string.message_did_ignore_submit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isActive());

        main.findViewById(R.id.start_button).performClick();
        String sid = main.getActiveSession().getSessionId();
        assertEquals("9:00", tab(main, R.id.countdown));
        advance(5000);
        assertEquals("8:55", tab(main, R.id.countdown));

        // SUBMIT counts a task and starts the countdown again from 9:00.
        face(main, "SUBMIT");
        assertEquals("1 task", tab(main, R.id.task_count));
        assertEquals("9:00", tab(main, R.id.countdown));
        View button = main.findViewById(R.id.timer_button);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A press near the bottom of the button while the countdown slide runs is dropped.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, button.getWidth() / 2f, button.getHeight() * 0.9f, 0));
        }
        assertEquals("a press while the countdown slides is ignored", "1 task", tab(main, R.id.task_count));
        String session = "sessions/u1/" + sid;
        // Saved as count, allotted time and session time at the submit: 1 task, 540000 ms, and
        // 5000 ms elapsed.
        assertEquals(Arrays.asList(1L, 540000L, 5000L), TestSupport.await(session + "/types/" + TYPE));
        assertEquals(1L, TestSupport.read(session + "/earnings"));

        advance(10000);
        assertEquals("8:50", tab(main, R.id.countdown));
        face(main, "REWIND");
        assertEquals("9:00", tab(main, R.id.countdown));
        face(main, "FORWARD");
        assertEquals("8:50", tab(main, R.id.countdown));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set for when the countdown would reach zero: 9:00 less the 10 s since the
        // submit leaves 530 s.
        assertEquals(now + 530000, alarm.triggerAtTime);
        advance(530000);
        assertEquals("0:00", tab(main, R.id.countdown));
        alarms.fireAlarm(alarm);
        TestSupport.idle();
        NotificationManager notifications = (NotificationManager) main.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(AlarmReceiver.notificationId);
        assertEquals("Time to submit!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // Moving the pager away first shows that tapping the notification brings back the timer
        // page.
        pager.setCurrentItem(0);
        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The started intent is handed to the live main, which then selects page 1.
        controller.newIntent(tap);
        assertEquals(1, pager.getCurrentItem());

        advance(60000);
        main.findViewById(R.id.start_button).performClick();
        assertFalse(main.isActive());
        // 605000 ms is the running time, 5000 + 10000 + 530000 + 60000. The 1000 ms before the
        // start and the rewind and forward add nothing.
        assertEquals(605000L, awaitValue(session + "/duration", 605000L));
        assertEquals(now, TestSupport.read(session + "/stop"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        TestSupport.idle();
        // Two rows carry the untitled title: the first is noted ENDED, and the second holds the
        // session's totals.
        List<Object[]> today = rows(page(main, 0), "untitled session");
        assertEquals("ENDED", today.get(0)[3]);
        assertTrue(((String) today.get(1)[1]).endsWith(", 1 task"));
        assertEquals("10", today.get(1)[2]);
        ((View) today.get(1)[4]).performClick();
        // Clicking that row opens SummaryActivity for the session, which shows the same title and
        // totals.
        Intent summary = shadowOf(main).getNextStartedActivity();
        SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class, summary).setup().get();
        TestSupport.idle();
        assertEquals("untitled session", ((TextView) activity.findViewById(R.id.title_field)).getText().toString());
        assertEquals("10, 1 task", ((TextView) activity.findViewById(R.id.subtitle_field)).getText().toString());
    }

    @Test
    public void timerIsSharedByScreensAndKeptAcrossRestarts() {
        main.findViewById(R.id.start_button).performClick();
        String sid = main.getActiveSession().getSessionId();
        advance(10000);
        face(main, "SUBMIT");
        // The active session is passed as an extra, and the summary screen sees the same running
        // session and task count.
        Intent intent = new Intent(main, SummaryActivity.class).putExtra("session", main.getActiveSession());
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        assertTrue(summary.isActive());
        assertEquals(sid, summary.getActiveSession().getSessionId());
        assertEquals(1, summary.getTaskCount());

        // Main is destroyed and made again. The session and its countdown survive, reading 8:55
        // five seconds after the restart.
        controller.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        advance(5000);
        assertEquals(sid, main.getActiveSession().getSessionId());
        assertEquals("8:55", tab(main, R.id.countdown));
        assertEquals("1 task", tab(main, R.id.task_count));

        main.findViewById(R.id.start_button).performClick();
        assertTrue(main.isResumable());
        advance(60000);
        main.findViewById(R.id.start_button).performClick();
        advance(5000);
        assertEquals(sid, main.getActiveSession().getSessionId());
        // 20000 ms counts the 10000 before the submit and 5000 on each side of the pause; the 60 s
        // spent paused add nothing.
        assertEquals(20000L, main.getActiveSession().getDuration());
        assertEquals("8:55", tab(main, R.id.countdown));
    }

    @Test
    public void doSubmitAddsToTheSameTypeAfterItsDelay() throws Exception {
        main.findViewById(R.id.start_button).performClick();
        String session = "sessions/u1/" + main.getActiveSession().getSessionId();
        advance(7000);
        controller.newIntent(new Intent("do_submit"));
        // A do_submit intent during a session switches to the timer page at once.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        advance(200);
        assertEquals(0, main.getTaskCount());
        // The task is counted between 200 and 250 ms after the intent, not when the intent
        // arrives.
        advance(50);
        assertEquals("1 task", tab(main, R.id.task_count));
        advance(2750);
        face(main, "SUBMIT");
        assertEquals(2, main.getTaskCount());
        // Both tasks fall under the same type key: 2 tasks, 2 × 540000 ms allotted, and 10000 ms,
        // the session time at the second task (7000 + 200 + 50 + 2750).
        assertEquals(Arrays.asList(2L, 1080000L, 10000L), awaitValue(session + "/types/" + TYPE, Arrays.asList(2L, 1080000L, 10000L)));
        assertEquals(1080000L, TestSupport.read(session + "/allotted"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(AlarmManager.class));
        // The countdown restarted at the submit at 10 s, so the alarm is 540 s after that.
        assertEquals(T0 + 10000 + 540000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void fastForwardStepsWithoutAMarkAndTheCountdownGoesNegativeWhenOverdue() {
        main.findViewById(R.id.start_button).performClick();
        // FORWARD with no task counted steps the countdown by 2 s, from 9:00 to 8:58.
        face(main, "FORWARD");
        assertEquals("8:58", tab(main, R.id.countdown));
        advance(540000);
        // 540 s later the countdown is 2 s past zero and is shown with a minus sign.
        assertEquals("-0:02", tab(main, R.id.countdown));
        face(main, "FORWARD");
        assertEquals("-0:02", tab(main, R.id.countdown));
        face(main, "REWIND");
        assertEquals("9:00", tab(main, R.id.countdown));
    }
}
