package com.welmerix.rateraide.util;

import com.welmerix.rateraide.FirebaseActivity;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class TimeUtils {

    public static DateTime nowNormalized() {
        DateTime t = new DateTime();
        DateTime n = new DateTime(t.getYear(), t.getMonthOfYear(), t.getDayOfMonth(), t.getHourOfDay(), t.getMinuteOfHour(), t.getSecondOfMinute());
        return n;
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
        DateTime n = new DateTime(t.getYear(), t.getMonthOfYear(), t.getDayOfMonth(), t.getHourOfDay(), t.getMinuteOfHour(), t.getSecondOfMinute());
        return n;
    }

    public static DateMidnight roundedNow() {
        DateMidnight t = now();
        return dayBefore(t);
    }

    public static DateMidnight startOfWeek() {
        DateMidnight now = now();
        return startOfWeekAt(now);
    }

    public static DateMidnight startOfWeekFor(DateTime refDate) {
        DateMidnight entTime = fromDate(refDate);
        return startOfWeekAt(entTime);
    }

    // Moves back to the first day of the week, shifted by the configured week offset.
    public static DateMidnight startOfWeekAt(DateMidnight time) {
        int dow = time.getDayOfWeek();
        int delta = -(dow - 1) + (int)FirebaseActivity.weekOffset - 1;
        if (delta <= -7) {
            delta += 7;
        }
        DateMidnight result = inDefaultZone(time.plusDays(delta));
        return result;
    }

    public static DateMidnight endOfWeek(DateMidnight time) {
        DateMidnight result = startOfWeekAt(time).plusDays(7);
        return result;
    }

    public static DateMidnight dayBefore(DateMidnight time) {
        DateMidnight withoutSecondField = time.minusDays(time.getDayOfMonth() - 1);
        return new DateMidnight(withoutSecondField, pacificZone());
    }

    public static org.joda.time.DateTimeZone pacificZone() {
        if (0 == FirebaseActivity.dateOffset) {
            return org.joda.time.DateTimeZone.forID("America/Los_Angeles");
        }
        return org.joda.time.DateTimeZone.getDefault();
    }

    public static long roundToNearestMinute(long millis) {
        long partialMinute = millis % DateTimeConstants.MILLIS_PER_MINUTE;
        if (partialMinute < 30000) {
            millis = millis - partialMinute;
        } else {
            millis = millis + (DateTimeConstants.MILLIS_PER_MINUTE - partialMinute);
        }
        return millis;
    }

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
