/*
 * Builds Joda date values for calendar ranges: the current time trimmed to whole seconds,
 * midnights in the app's zone, and week and month starts. pacificZone picks that zone from
 * FirebaseActivity.dateOffset, America/Los_Angeles when it is 0 and the device default otherwise,
 * and every DateMidnight helper routes through it, so changing that value moves every boundary.
 * Week starts also depend on FirebaseActivity.weekOffset, and two helpers round millisecond counts
 * to the nearest minute or second.
 */
package com.welmerix.rateraide.util;

import com.welmerix.rateraide.FirebaseActivity;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class TimeUtils {

    /**
     * Rebuilding from fields drops milliseconds, e.g. 10:15:30.789 becomes 10:15:30.000 in the
     * default zone.
     */
    public static DateTime nowNormalized() {
        DateTime t = new DateTime();
        return new DateTime(t.getYear(), t.getMonthOfYear(), t.getDayOfMonth(), t.getHourOfDay(), t.getMinuteOfHour(), t.getSecondOfMinute());
    }

    public static DateMidnight now() {
        return fromDate(new DateTime());
    }

    public static DateMidnight inDefaultZone(DateMidnight source) {
        return new DateMidnight(source, pacificZone());
    }

    public static DateMidnight fromDate(DateTime source) {
        return new DateMidnight(source, pacificZone());
    }

    public static DateTime fromMillisNormalized(long millis) {
        DateTime t = new DateTime(millis);
        return new DateTime(t.getYear(), t.getMonthOfYear(), t.getDayOfMonth(), t.getHourOfDay(), t.getMinuteOfHour(), t.getSecondOfMinute());
    }

    public static DateMidnight startOfThisMonth() {
        return startOfMonth(now());
    }

    public static DateMidnight startOfWeek() {
        return startOfWeekAt(now());
    }

    public static DateMidnight startOfWeekFor(DateTime refDate) {
        return startOfWeekAt(fromDate(refDate));
    }

    // Moves back to the first day of the week, shifted by the configured week offset.
    public static DateMidnight startOfWeekAt(DateMidnight time) {
        int dow = time.getDayOfWeek();
        // For a Wednesday (3) with weekOffset 0, delta is -(3 - 1) + 0 - 1 = -3, landing on
        // Sunday; a Sunday gives -7, which is raised to 0 so the start never falls a full week or
        // more back.
        int delta = -(dow - 1) + (int)FirebaseActivity.weekOffset - 1;
        if (delta <= -7) {
            delta += 7;
        }
        return inDefaultZone(time.plusDays(delta));
    }

    /**
     * The end is the following week's start midnight, seven days after this week's start.
     */
    public static DateMidnight endOfWeek(DateMidnight time) {
        return startOfWeekAt(time).plusDays(7);
    }

    public static DateMidnight startOfMonth(DateMidnight time) {
        // Subtracts dayOfMonth - 1 days, e.g. the 17th moves back 16 days to the 1st, then
        // re-creates it in the zone from pacificZone.
        DateMidnight firstOfMonth = time.minusDays(time.getDayOfMonth() - 1);
        return new DateMidnight(firstOfMonth, pacificZone());
    }

    public static org.joda.time.DateTimeZone pacificZone() {
        if (0 == FirebaseActivity.dateOffset) {
            return org.joda.time.DateTimeZone.forID("America/Los_Angeles");
        }
        return org.joda.time.DateTimeZone.getDefault();
    }

    /**
     * A remainder of 30,000 ms or more rounds up, e.g. 89,999 gives 60,000 and 90,000 gives
     * 120,000; negative input has a negative remainder, so -90,000 gives -60,000.
     */
    public static long roundToNearestMinute(long millis) {
        long partialMinute = millis % DateTimeConstants.MILLIS_PER_MINUTE;
        if (partialMinute < 30000) {
            millis = millis - partialMinute;
        } else {
            millis = millis + (DateTimeConstants.MILLIS_PER_MINUTE - partialMinute);
        }
        return millis;
    }

    /**
     * Same scheme with a 500 ms threshold, e.g. 1,499 gives 1,000 and 1,500 gives 2,000.
     */
    public static long roundToNearestSecond(long millis) {
        long partialSecond = millis % DateTimeConstants.MILLIS_PER_SECOND;
        if (partialSecond < 500) {
            millis = millis - partialSecond;
        } else {
            millis = millis + (DateTimeConstants.MILLIS_PER_SECOND - partialSecond);
        }
        return millis;
    }

}
