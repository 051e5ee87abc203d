/*
 * Robolectric tests of the first page of MainActivity, which lists the day's sessions, checked
 * against session records written straight to the store. Each test seeds records with session(),
 * launches the activity through TimerTest, moves the test clock with TimerTest.advance and reads
 * page 0 back through TimerTest.rows. The asserts use each row's elements by index: 1 a subtitle,
 * 2 a shown number, 3 a label and 4 a clickable view. tearDown runs TimerTest.finish after every
 * test.
 */
package com.welmerix.rateraide.summary;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerix.rateraide.MainActivity;
import com.welmerix.rateraide.R;
import com.welmerix.rateraide.TestSupport;
import com.welmerix.rateraide.TimerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.welmerix.rateraide.TimerTest.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TodayPageTest {

    @After
    public void tearDown() throws Exception {
        TimerTest.finish();
    }

    /** A stopped session of one type with FirebaseSession's fields, at sessions/uid/sid. */
    static void session(String uid, String sid, String name, long start, long minutes, long tasks) {
        // All amounts are in milliseconds and tied to the nine-minute type named in the types key.
        // For example, session(..., 60, 5) gives a stop of start plus 3600000, an allotted value
        // of 2700000 and a types entry of [5, 2700000, 3600000], which is count, allotted and
        // duration in that order.
        Map<String, Object> s = new HashMap<>();
        s.put("sid", sid);
        s.put("name", name);
        s.put("note", "Android");
        s.put("start", start);
        s.put("stop", start + minutes * 60000);
        s.put("duration", minutes * 60000);
        s.put("allotted", tasks * 540000);
        s.put("earnings", tasks);
        s.put("surplus", minutes * 60000);
        s.put("types", Collections.singletonMap("EXP Mobile,540", Arrays.asList(tasks, tasks * 540000, minutes * 60000)));
        TestSupport.write("sessions/" + uid + "/" + sid, s);
    }

    @Test
    public void todaysSessionsAndTheActiveOneShowAndOpenTheSummary() {
        // Two hours before T0, so this session lands on today's card.
        session("u1", "s1", "Morning", T0 - 7200000, 60, 5);
        MainActivity main = TimerTest.launch().get();
        Object[] morning = TimerTest.rows(TimerTest.page(main, 0), "Morning").get(0);
        // The row's third element, 10, comes back as the start of the summary subtitle checked at
        // the end.
        assertTrue(((String) morning[1]).endsWith(", 5 task"));
        assertEquals("10", morning[2]);
        assertEquals("Android", morning[3]);

        // Starting a session adds its rows, and right after the start the second row shows 0.
        main.findViewById(R.id.start_button).performClick();
        List<Object[]> active = TimerTest.rows(TimerTest.page(main, 0), "untitled session");
        assertEquals("0", active.get(1)[2]);
        // After 120000 ms, which is two minutes, both rows of the running session read 2 and carry
        // the ACTIVE label.
        TimerTest.advance(120000);
        active = TimerTest.rows(TimerTest.page(main, 0), "untitled session");
        assertEquals(2, active.size());
        for (Object[] row : active) {
            assertEquals("2", row[2]);
            assertEquals("ACTIVE", row[3]);
        }

        ((View) TimerTest.rows(TimerTest.page(main, 0), "Morning").get(0)[4]).performClick();
        // Clicking the Morning row's view started SummaryActivity; building it from that intent
        // and idling lets it fill in its title and subtitle.
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        assertEquals("Morning", ((TextView) summary.findViewById(R.id.title_field)).getText().toString());
        assertEquals("10, 5 task", ((TextView) summary.findViewById(R.id.subtitle_field)).getText().toString());
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only the TextView's own visibility is checked. A ViewGroup is walked whatever its
        // visibility, so text inside a hidden group is still collected when the TextView itself is
        // VISIBLE.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void theDayCardHoldsOnlyTheUsersSessionsOfThePacificDay() {
        // 37800000 ms is ten and a half hours before T0, and the asserts need that to fall on the
        // previous Pacific day. u2's session, one hour back, stays off the card because it belongs
        // to another user.
        session("u1", "s1", "Late", T0 - 37800000, 20, 1);
        session("u2", "s2", "Other", T0 - 3600000, 20, 1);
        MainActivity main = TimerTest.launch().get();
        List<String> texts = texts(TimerTest.page(main, 0));
        assertTrue(texts.contains("No sessions"));
        assertFalse(texts.contains("Late"));
        assertFalse(texts.contains("Other"));
        // The earlier day's summary row counts only Late.
        Object[] yesterday = TimerTest.rows(TimerTest.page(main, 0), "Tuesday, 5/12/26").get(0);
        assertEquals("1 session, 1 task", yesterday[1]);
        assertEquals("YESTERDAY", yesterday[3]);
    }

    @Test
    public void theEndedCardLastsWhileTheSessionCanBeResumed() throws Exception {
        // The controller is kept so the activity can be paused and resumed later, which refreshes
        // the page.
        ActivityController<MainActivity> controller = TimerTest.launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.start_button).performClick();
        String sid = main.getActiveSession().getSessionId();
        TimerTest.advance(60000);
        main.findViewById(R.id.start_button).performClick();
        // Waits until the stopped session's one-minute duration is stored before the page is read.
        assertEquals(60000L, TimerTest.awaitValue("sessions/u1/" + sid + "/duration", 60000L));
        TestSupport.idle();
        List<Object[]> ended = TimerTest.rows(TimerTest.page(main, 0), "untitled session");
        assertEquals("ENDED", ended.get(0)[3]);
        assertEquals("Android", ended.get(1)[3]);

        // Two hours later, the ENDED card is gone after the refresh. A new start then opens a new
        // session id instead of resuming the old one.
        TimerTest.advance(7200000);
        controller.pause().resume();
        List<Object[]> later = TimerTest.rows(TimerTest.page(main, 0), "untitled session");
        assertEquals(1, later.size());
        assertEquals("Android", later.get(0)[3]);
        main.findViewById(R.id.start_button).performClick();
        assertNotEquals(sid, main.getActiveSession().getSessionId());
    }
}
