/*
 * Exercises the summary screens end to end: sessions are written to the test database under
 * sessions/u1, MainActivity's today page and SummaryActivity load them, and the tests read the
 * rendered cards back as text. cards flattens each card of a recycler view into its visible fields
 * joined by "|" and its visible rows by " / ", and screen puts the activity's title and subtitle
 * first. click, step and delete drive the UI, each followed by TestSupport.idle so posted work and
 * database callbacks run before the next read. The tests follow the drill-down from month to week
 * to day to session, the LAST MONTH, LAST WEEK and YESTERDAY notes, stepping backward and forward,
 * and deletion from each entry point.
 */
package com.welmerix.rateraide.summary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerix.rateraide.MainActivity;
import com.welmerix.rateraide.R;
import com.welmerix.rateraide.TestSupport;
import com.welmerix.rateraide.model.Day;
import com.welmerix.rateraide.model.Month;
import com.welmerix.rateraide.model.Period;
import com.welmerix.rateraide.model.Session;
import com.welmerix.rateraide.model.Type;
import com.welmerix.rateraide.model.Week;
import com.welmerix.rateraide.model.wire.FirebaseSession;
import com.welmerix.rateraide.util.DisplayUtils;
import com.welmerix.rateraide.util.TimeUtils;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {
    /**
     * Taken once per test instance; every session and expected title in a test is built from it.
     */
    private final DateMidnight today = TimeUtils.now();

    /** A stopped session of one type, written to sessions/u1 as FirebaseActivity writes it. */
    public static Session session(String name, DateTime start, int minutes, int allottedMinutes, String typeKey, long tasks) {
        Session s = new Session();
        s.setName(name);
        s.setStart(start);
        s.setStop(start.plusMinutes(minutes));
        // Minutes become milliseconds, and the type's fourth value is the session's duration, so
        // its ratio is allotted over duration, for example 45 / 30 = 150.0%.
        s.setDuration(minutes * 60000L);
        s.setNote("Android");
        s.putType(new Type(typeKey, tasks, allottedMinutes * 60000L, minutes * 60000L));
        s.setEarnings(tasks);
        // The session's allotted is the sum over its types, here the single type's allotted.
        s.setAllotted(s.getTotalAllotted());
        // The write happens inside the helper, so the database holds the session before an
        // activity opens or, as in the deletion test, while one is showing.
        TestSupport.write("sessions/u1/" + s.getSessionId(), new FirebaseSession(s));
        return s;
    }

    /** The cards of the list under root: visible fields joined by "|", rows by " / ". */
    public static List<String> cards(View root) {
        List<String> out = new ArrayList<>();
        // The list of cards is the first child of the recycler_view view; each card's children are
        // its rows.
        ViewGroup list = (ViewGroup) ((ViewGroup) root.findViewById(R.id.recycler_view)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup card = (ViewGroup) list.getChildAt(i);
            List<String> rows = new ArrayList<>();
            for (int j = 0; j < card.getChildCount(); j++) {
                // Hidden rows are skipped, and a row's visible fields are joined in the fixed
                // order of the ids below, not in layout order.
                if (card.getChildAt(j).getVisibility() != View.VISIBLE) continue;
                List<String> fields = new ArrayList<>();
                for (int id : new int[]{R.id.title, R.id.duration, R.id.subtitle, R.id.speed, R.id.note, R.id.empty}) {
                    TextView t = (TextView) card.getChildAt(j).findViewById(id);
                    if (t != null && t.getVisibility() == View.VISIBLE) fields.add(t.getText().toString());
                }
                rows.add(String.join("|", fields));
            }
            out.add(String.join(" / ", rows));
        }
        return out;
    }

    public static View todayPage(MainActivity main) {
        // The tag is the one FragmentPagerAdapter gives the fragment at position 0 of the
        // viewpager.
        return main.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView();
    }

    public static void click(View root, int card, int row) {
        ViewGroup list = (ViewGroup) ((ViewGroup) root.findViewById(R.id.recycler_view)).getChildAt(0);
        ((ViewGroup) list.getChildAt(card)).getChildAt(row).performClick();
        TestSupport.idle();
    }

    static List<String> screen(Activity a) {
        List<String> out = new ArrayList<>();
        out.add(((TextView) a.findViewById(R.id.title_field)).getText() + " — " + ((TextView) a.findViewById(R.id.subtitle_field)).getText());
        out.addAll(cards(a.findViewById(R.id.fragment_container)));
        return out;
    }

    static SummaryActivity open(Intent intent) {
        SummaryActivity a = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        TestSupport.idle();
        return a;
    }

    static SummaryActivity open(Period period) {
        // The period goes in as the "period" extra, and SummaryActivity opens on it.
        return open(new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class).putExtra("period", period));
    }

    static void step(Activity a, int id) {
        // clickMenuItem sends the item with this id to the activity's options-item handler.
        shadowOf(a).clickMenuItem(id);
        TestSupport.idle();
    }

    static void delete(Activity a) {
        step(a, R.id.action_delete);
        // Confirms the delete dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    static Object gone(String path) throws InterruptedException {
        // The removal may reach the database later, so this polls up to 50 × 100 ms for the path
        // to read null.
        for (int i = 0; i < 50 && TestSupport.read(path) != null; i++) Thread.sleep(100);
        return TestSupport.read(path);
    }

    static String range(Session s) {
        // Uses the same formatter as the session rows, so expectations match whatever the format
        // is.
        return DisplayUtils.formatDateRange(s.getStart(), s.getStop());
    }

    @Test
    public void cardsFromTheTodayPageDownShowTheSessions() {
        TestSupport.signIn("u1", true);
        Session a1 = session("a1", today.toDateTime().plusHours(1), 30, 45, "Experimental,60,1", 2);
        Session a2 = session("a2", today.toDateTime().plusHours(2), 20, 10, "Side by Side,120", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        // Week() and Month() without arguments are the current ones, which contain today.
        String day = new Day(today).getTitle(), week = new Week().getTitle(), month = new Month().getTitle();
        // The day card adds up both sessions: 30 + 20 = 50 minutes, 2 + 1 = 3 tasks, and 45 + 10 =
        // 55 allotted over 50 minutes = 110.0%.
        String dayCard = day + "|50|2 session, 3 task|110.0%|TODAY";
        String sessionRows = " / a1|30|" + range(a1) + ", 2 task|150.0%|Android / a2|20|" + range(a2) + ", 1 task|50.0%|Android";
        String weekCard = week + "|50|1 day, 2 session, 3 task|110.0%|THIS WEEK / " + dayCard;
        // The today page shows three cards: the day with its sessions as rows, the week with its
        // day, and the month with its week.
        assertEquals(Arrays.asList(dayCard + sessionRows, weekCard,
                month + "|50|1 week, 1 day, 2 session, 3 task|110.0%|THIS MONTH / " + week + "|50|1 day, 2 session, 3 task|110.0%|THIS WEEK"),
                cards(todayPage(main)));

        // Clicking the month card's header row opens SummaryActivity on the month; each later
        // click on the first card's first row goes one level down, to the week, the day and then
        // session a1.
        click(todayPage(main), 2, 0);
        SummaryActivity summary = open(shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList(month + " — 50, 1 week, 1 day", weekCard), screen(summary));
        click(summary.findViewById(R.id.fragment_container), 0, 0);
        assertEquals(Arrays.asList(week + " — 50, 1 day, 2 session", dayCard + sessionRows), screen(summary));
        click(summary.findViewById(R.id.fragment_container), 0, 0);
        // The type rows end in 1:00 and 2:00, matching the 60 and 120 seconds in the type keys.
        String a1Card = "a1|30|" + range(a1) + ", 2 task|150.0%|Android / 2 Experimental|1|45 total AET|150.0%|1:00 AET";
        assertEquals(Arrays.asList(day + " — 50, 2 session, 3 task", a1Card,
                "a2|20|" + range(a2) + ", 1 task|50.0%|Android / 1 Side by Side|2|10 total AET|50.0%|2:00 AET"), screen(summary));
        click(summary.findViewById(R.id.fragment_container), 0, 0);
        assertEquals(Arrays.asList("a1 — 30, 2 task", "Experimental|1|1 type|150.0% / 2 Experimental|1|45 total AET|150.0%|1:00 AET"), screen(summary));
    }

    @Test
    public void notesMarkLastMonthLastWeekAndYesterday() {
        TestSupport.signIn("u1", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 2nd exists in every month, so withDayOfMonth(2) always succeeds.
        DateMidnight lastMonth = today.minusMonths(1).withDayOfMonth(2);
        session("d", lastMonth.toDateTime().plusHours(4), 20, 20, "Experimental,60", 1);
        SummaryActivity summary = open(new Month(lastMonth));
        // These cards carry no note and end at the ratio, 20 of 20 allotted minutes, 100.0%.
        String dayCard = new Day(lastMonth).getTitle() + "|20|1 session, 1 task|100.0%";
        String weekCard = new Week(lastMonth).getTitle() + "|20|1 day, 1 session, 1 task|100.0%";
        assertEquals(Arrays.asList(new Month(lastMonth).getTitle() + " — 20, 1 week, 1 day", weekCard + " / " + dayCard), screen(summary));
        // The app shows only this month on the today page; the month summary's loaded period shows its note there.
        ((MonthSessionFragment) main.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0"))
                .setPeriodAndSession(summary.getCurrentPeriod(), null, Session.Status.INACTIVE);
        // Given the month summary's period, the today page's month card gains the LAST MONTH note.
        assertTrue(cards(todayPage(main)).contains(new Month(lastMonth).getTitle() + "|20|1 week, 1 day, 1 session, 1 task|100.0%|LAST MONTH / " + weekCard));

        // Three days before this week's start always lies in last week.
        DateMidnight lastWeek = TimeUtils.startOfWeek().minusDays(3);
        session("l", lastWeek.toDateTime().plusHours(3), 45, 45, "Experimental,60", 1);
        summary = open(new Month(lastWeek));
        assertTrue(cards(summary.findViewById(R.id.fragment_container)).contains(new Week(lastWeek).getTitle()
                + "|45|1 day, 1 session, 1 task|100.0%|LAST WEEK / " + new Day(lastWeek).getTitle() + "|45|1 session, 1 task|100.0%"));

        DateMidnight yesterday = today.minusDays(1);
        // 50 allotted over 60 minutes gives the 83.3% expected below.
        Session b = session("b", yesterday.toDateTime().plusHours(2), 60, 50, "Side by Side,120", 3);
        summary = open(new Week(yesterday));
        assertTrue(cards(summary.findViewById(R.id.fragment_container)).contains(new Day(yesterday).getTitle()
                + "|10|1 session, 3 task|83.3%|YESTERDAY / b|10|" + range(b) + ", 3 task|83.3%|Android"));
    }

    @Test
    public void backAndForwardStepThePeriodShown() {
        TestSupport.signIn("u1", true);
        session("a", today.toDateTime().plusHours(1), 30, 45, "Experimental,60,1", 2);
        DateMidnight yesterday = today.minusDays(1), lastMonth = today.minusMonths(1).withDayOfMonth(2);
        Session b = session("b", yesterday.toDateTime().plusHours(2), 60, 50, "Side by Side,120", 3);
        session("d", lastMonth.toDateTime().plusHours(4), 20, 20, "Experimental,60", 1);

        SummaryActivity summary = open(new Day(today));
        // The screen before stepping is kept to check that forward returns to exactly it.
        List<String> shown = screen(summary);
        step(summary, R.id.action_backward);
        assertEquals(Arrays.asList(new Day(yesterday).getTitle() + " — 10, 1 session, 3 task",
                "b|1|" + range(b) + ", 3 task|83.3%|Android / 3 Side by Side|2|50 total AET|83.3%|2:00 AET"), screen(summary));
        step(summary, R.id.action_forward);
        assertEquals(shown, screen(summary));

        summary = open(new Month());
        shown = screen(summary);
        // From this month, stepping backward shows last month, where session d lies.
        step(summary, R.id.action_backward);
        List<String> back = screen(summary);
        assertTrue(back.get(0).startsWith(new Month(lastMonth).getTitle() + " — "));
        assertTrue(back.contains(new Week(lastMonth).getTitle() + "|20|1 day, 1 session, 1 task|100.0% / " + new Day(lastMonth).getTitle() + "|20|1 session, 1 task|100.0%"));
        step(summary, R.id.action_forward);
        assertEquals(shown, screen(summary));
    }

    @Test
    public void deletingASessionRemovesItFromTheDatabase() throws Exception {
        TestSupport.signIn("u1", true);
        Session a = session("a", today.toDateTime().plusHours(1), 30, 45, "Experimental,60,1", 2);
        Session b = session("b", today.toDateTime().plusHours(2), 20, 10, "Side by Side,120", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();

        // Opened alone, from the today page, the session goes back to MainActivity to be deleted.
        click(todayPage(main), 0, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        SummaryActivity summary = open(started);
        delete(summary);
        assertTrue(summary.isFinishing());
        // receiveResult delivers the summary's result code and intent to MainActivity as
        // onActivityResult would.
        shadowOf(main).receiveResult(started, shadowOf(summary).getResultCode(), shadowOf(summary).getResultIntent());
        // Advances the main looper by 500 ms so delayed work posted by MainActivity runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(gone("sessions/u1/" + a.getSessionId()));
        TestSupport.idle();
        // Only b remains: 20 minutes, 10 of 20 allotted, 50.0%.
        assertEquals(new Day(today).getTitle() + "|20|1 session, 1 task|50.0%|TODAY / b|20|" + range(b) + ", 1 task|50.0%|Android",
                cards(todayPage(main)).get(0));

        // Opened from a day, the summary deletes it itself and goes back to the day.
        summary = open(new Day(today));
        click(summary.findViewById(R.id.fragment_container), 0, 0);
        delete(summary);
        assertNull(gone("sessions/u1/" + b.getSessionId()));
        TestSupport.idle();
        // With no sessions left, the subtitle reads "No sessions" and no cards are listed.
        assertEquals(Arrays.asList(new Day(today).getTitle() + " — No sessions"), screen(summary));

        // Reached from the month, a day shows a session written afterwards, and Back shows the week without a deleted one.
        session("c", today.toDateTime().plusHours(3), 30, 30, "Experimental,60", 1);
        summary = open(new Month());
        click(summary.findViewById(R.id.fragment_container), 0, 0);
        click(summary.findViewById(R.id.fragment_container), 0, 0);
        // Written while the day is showing; after idling, the day counts it with c, 30 + 20 = 50
        // minutes and 2 tasks.
        Session d = session("d", today.toDateTime().plusHours(4), 20, 20, "Experimental,60", 1);
        TestSupport.idle();
        assertEquals(new Day(today).getTitle() + " — 50, 2 session, 2 task", screen(summary).get(0));
        // Opens c, the first session, and deletes it; Back then shows the week holding only d.
        click(summary.findViewById(R.id.fragment_container), 0, 0);
        delete(summary);
        summary.onBackPressed();
        TestSupport.idle();
        assertEquals(Arrays.asList(new Week().getTitle() + " — 20, 1 day, 1 session", new Day(today).getTitle()
                + "|20|1 session, 1 task|100.0%|TODAY / d|20|" + range(d) + ", 1 task|100.0%|Android"), screen(summary));
    }
}
