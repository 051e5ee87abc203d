/*
 * Checks how days, weeks and months are bounded and recognised when the app's own zone differs
 * from the device's. Every test runs with the device default zone set to Tokyo, while expected
 * dates are built at midnight in Los Angeles, so a late-evening instant in LA is already the next
 * day on the device. Setup saves and zeroes the static week and date offsets on FirebaseActivity,
 * and teardown restores them, the default zone and the system clock. The tests cover week starts
 * per offset, day derivation per date offset, period bounds and membership, today and last-period
 * flags, titles, and ratios with zero durations or allotments.
 */
package com.welmerix.rateraide.model;

import com.welmerix.rateraide.FirebaseActivity;
import com.welmerix.rateraide.util.TimeUtils;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PeriodTest {

    /**
     * The two zones are far enough apart that 23:30 in LA is already the next calendar day in
     * Tokyo, which is what lets the tests tell which zone the code used.
     */
    static final DateTimeZone LA = DateTimeZone.forID("America/Los_Angeles");
    static final DateTimeZone TOKYO = DateTimeZone.forID("Asia/Tokyo");

    /**
     * These hold static globals shared by every test in the process, so each test's changes must
     * be undone in restore.
     */
    private long weekOffset;
    private long dateOffset;
    private DateTimeZone zone;

    @Before
    public void deviceInTokyo() {
        weekOffset = FirebaseActivity.weekOffset;
        dateOffset = FirebaseActivity.dateOffset;
        zone = DateTimeZone.getDefault();
        // With Tokyo as the default, any code that falls back to the default zone lands on a
        // different day than code that uses LA.
        DateTimeZone.setDefault(TOKYO);
        FirebaseActivity.weekOffset = 0;
        FirebaseActivity.dateOffset = 0;
    }

    @After
    public void restore() {
        // Undoes the fixed clock set by the today/yesterday test; it does no harm when no test
        // fixed the clock.
        DateTimeUtils.setCurrentMillisSystem();
        FirebaseActivity.weekOffset = weekOffset;
        FirebaseActivity.dateOffset = dateOffset;
        DateTimeZone.setDefault(zone);
    }

    /**
     * Expected dates are LA midnights, the zone TimeUtils.pacificZone returns while dateOffset is
     * 0.
     */
    static DateMidnight d(int year, int month, int day) {
        return new DateMidnight(year, month, day, LA);
    }

    /**
     * duration is in milliseconds and sets both the stop time and the stored duration, so they
     * agree; allotted is separate so a test can make either one zero.
     */
    static Session session(DateTime start, long duration, long allotted) {
        Session s = new Session();
        s.setStart(start);
        s.setStop(start.plus(duration));
        s.setDuration(duration);
        s.setAllotted(allotted);
        return s;
    }

    @Test
    public void weekStartsOnTheOffsetDayAtOrBeforeTheDate() {
        // Each pair maps a weekOffset to the weekday its weeks begin on: 0 gives Sunday, 1 Monday,
        // -1 Saturday.
        int[][] offsetToFirstDay = {{0, DateTimeConstants.SUNDAY}, {1, DateTimeConstants.MONDAY}, {-1, DateTimeConstants.SATURDAY}};
        for (int[] c : offsetToFirstDay) {
            FirebaseActivity.weekOffset = c[0];
            // Fourteen days from Friday 1 March 2024 cover every weekday twice, so starts are
            // checked both inside a week and across its boundary.
            for (int i = 0; i < 14; i++) {
                DateMidnight day = d(2024, 3, 1).plusDays(i);
                DateMidnight start = TimeUtils.startOfWeekAt(day);
                String at = "offset " + c[0] + ", " + day;
                assertEquals(at, c[1], start.getDayOfWeek());
                // The day must lie in the half-open range from the start to seven days later.
                assertTrue(at, !start.isAfter(day) && start.plusDays(7).isAfter(day));
            }
        }
        FirebaseActivity.weekOffset = 0;
        // With offset 0, Wednesday 6 March 2024 is in the week of Sunday 3 March, and endOfWeek
        // gives the following Sunday, 10 March, as an exclusive end.
        assertEquals(d(2024, 3, 10), TimeUtils.endOfWeek(d(2024, 3, 6)));
        // A session's start, held in the device's zone, gets the week of its day in the app's zone.
        assertEquals(d(2024, 3, 3), TimeUtils.startOfWeekFor(new DateTime(2024, 3, 6, 23, 30, LA).withZone(TOKYO)));
    }

    @Test
    public void fromDateGivesTheSourceDayInTheZoneDateOffsetPicks() {
        // 23:30 on 6 March in LA is 7 March in Tokyo, so the returned day shows which zone
        // fromDate used.
        DateTime lateEvening = new DateTime(2024, 3, 6, 23, 30, LA);
        assertEquals(LA, TimeUtils.pacificZone());
        assertEquals(d(2024, 3, 6), TimeUtils.fromDate(lateEvening));
        assertEquals(d(2024, 3, 6), new Day(lateEvening).getDate());
        // With dateOffset 1 pacificZone returns the device default, Tokyo here, so the same
        // instant becomes 7 March at Tokyo midnight.
        FirebaseActivity.dateOffset = 1;
        assertEquals(TOKYO, TimeUtils.pacificZone());
        assertEquals(new DateMidnight(2024, 3, 7, TOKYO), TimeUtils.fromDate(lateEvening));
    }

    @Test
    public void sessionFallsInItsDayWeekAndMonth() {
        Day day = new Day(d(2024, 3, 6));
        Week week = new Week(d(2024, 3, 6));
        Month month = new Month(d(2024, 3, 6));
        // Bounds are half-open pairs: the day ends at the next midnight, the week at the next
        // Sunday, and March 2024 is padded out to whole weeks, from Sunday 25 February to Sunday 7
        // April.
        assertArrayEquals(new DateMidnight[]{d(2024, 3, 6), d(2024, 3, 7)}, day.getBounds());
        assertArrayEquals(new DateMidnight[]{d(2024, 3, 3), d(2024, 3, 10)}, week.getBounds());
        assertArrayEquals(new DateMidnight[]{d(2024, 2, 25), d(2024, 4, 7)}, month.getBounds());

        // A ten-minute session from 23:30 LA on 6 March runs past midnight but still counts for
        // the day, week and month it starts in.
        Session late = session(new DateTime(2024, 3, 6, 23, 30, LA), 600000, 0);
        assertTrue(day.startsOn(late) && week.startsInWeek(late) && month.containsSession(late));
        assertFalse(((Day) day.offsetBy(1)).startsOn(late));
        assertFalse(((Week) week.offsetBy(1)).startsInWeek(late));
        // 1 April lies inside the month's padded bounds, yet the session is rejected, so
        // membership is not decided by getBounds alone.
        assertFalse(month.containsSession(session(new DateTime(2024, 4, 1, 0, 0, LA), 60000, 0)));

        month.updateSession(late);
        List<Week> weeks = month.getWeeks(false);
        // After one added session the month reports exactly one week, the one starting 3 March,
        // whose first listed day is 6 March.
        assertEquals(1, weeks.size());
        assertEquals(d(2024, 3, 3), weeks.get(0).getDate());
        assertEquals(d(2024, 3, 6), weeks.get(0).filterDays(3, false).get(0).getDate());
    }

    @Test
    public void todayYesterdayLastWeekAndLastMonthAreRecognised() {
        // Friday 1 March 2024, 23:30 in the app's zone; already Saturday 2 March on the device.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 3, 1, 23, 30, LA).getMillis());
        assertTrue(new Day(d(2024, 3, 1)).isToday());
        assertTrue(new Day(d(2024, 2, 29)).isYesterday());
        assertFalse(new Day(d(2024, 3, 1)).isYesterday());
        // The week of Sunday 25 February holds Friday 1 March, so it is this week; Saturday 24
        // February belongs to the week before and is last week, while Saturday 2 March is still
        // this week.
        assertTrue(new Week(d(2024, 2, 25)).isToday());
        assertTrue(new Week(d(2024, 2, 24)).isLastWeek());
        assertFalse(new Week(d(2024, 3, 2)).isLastWeek());
        // Any March date is the current month, any February date is last month, and 31 January is
        // two months back.
        assertTrue(new Month(d(2024, 3, 1)).isToday());
        assertTrue(new Month(d(2024, 2, 10)).isLastMonth());
        assertFalse(new Month(d(2024, 1, 31)).isLastMonth());
    }

    @Test
    public void titles() {
        // Dates use M/d/yy, and a week title ends on its last day, Saturday 9 March, not on the
        // exclusive end.
        assertEquals("Wednesday, 3/6/24", new Day(d(2024, 3, 6)).getTitle());
        assertEquals("3/3/24 - 3/9/24", new Week(d(2024, 3, 6)).getTitle());
        assertEquals("March 2024", new Month(d(2024, 3, 6)).getTitle());
    }

    @Test
    public void ratiosWithZeros() {
        DateTime morning = new DateTime(2024, 3, 6, 9, 0, LA);
        Session allottedOnly = session(morning, 0, 60000);
        Session twice = session(morning.plusHours(2), 1800000, 3600000);
        // Zero duration and zero allotted give 1.0, allotted with zero duration gives the 999 cap,
        // duration with nothing allotted gives 1.0, and otherwise the ratio is allotted over
        // duration, 3600000 / 1800000 = 2.0.
        assertEquals(1.0, session(morning, 0, 0).getAllottedRatio(), 0);
        assertEquals(999, allottedOnly.getAllottedRatio(), 0);
        assertEquals(1.0, session(morning, 600000, 0).getAllottedRatio(), 0);
        assertEquals(2.0, twice.getAllottedRatio(), 0);
        // Type ratios divide by the fourth argument: 120000 / 60000 = 2.0, and 999 when that
        // argument is 0.
        assertEquals(999, new Type("EXP,60", 1, 120000, 0).getRatio(), 0);
        assertEquals(2.0, new Type("EXP,60", 1, 120000, 60000).getRatio(), 0);

        Day day = new Day(d(2024, 3, 6));
        Week week = new Week(d(2024, 3, 6));
        Month month = new Month(d(2024, 3, 6));
        // Each empty period reports a ratio of 1, so the product is 1.
        assertEquals(1, day.getRatio() * week.getRatioInMonth(0) * month.getRatio(), 0);
        day.updateSession(allottedOnly);
        // For a day holding only the allotted-only session the ratio is 999.9, unlike the
        // session's own 999.
        assertEquals(999.9, day.getRatio(), 0);
        week.updateSession(twice);
        month.updateSession(twice);
        // Both periods take the added session's ratio, 3600000 allotted over 1800000 duration,
        // giving 2.0.
        assertEquals(2.0, week.getRatioInMonth(0), 0);
        assertEquals(2.0, month.getRatio(), 0);
    }
}
