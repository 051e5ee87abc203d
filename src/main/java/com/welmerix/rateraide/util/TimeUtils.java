package com.welmerix.rateraide.util;

import com.welmerix.rateraide.FirebaseActivity;

import org.a.a.b_2;
import org.a.a.c_2;

public class TimeUtils {

    public static c_2 nowNormalized() {
        c_2 t = new c_2();
        c_2 n = new c_2(t.f(), t.h(), t.j(), t.l(), t.m(), t.n());
        return n;
    }

    public static b_2 now() {
        return fromDate(new c_2());
    }

    public static b_2 inDefaultZone(b_2 source) {
        return new b_2(source, pacificZone());
    }

    public static b_2 fromDate(c_2 source) {
        return new b_2(pacificZone());
    }

    public static c_2 fromMillisNormalized(long millis) {
        c_2 t = new c_2(millis);
        c_2 n = new c_2(t.f(), t.h(), t.j(), t.l(), t.m(), t.n());
        return n;
    }

    public static b_2 roundedNow() {
        b_2 t = now();
        return dayBefore(t);
    }

    public static b_2 startOfWeek() {
        b_2 now = now();
        return startOfWeekAt(now);
    }

    public static b_2 startOfWeekFor(c_2 refDate) {
        b_2 entTime = new b_2(refDate);
        return startOfWeekAt(entTime);
    }

    // Moves back to the first day of the week, shifted by the configured week offset.
    public static b_2 startOfWeekAt(b_2 time) {
        int dow = time.k();
        int delta = -(dow - 1) + (int)FirebaseActivity.weekOffset - 1;
        if (delta <= -7) {
            delta += 7;
        }
        b_2 result = inDefaultZone(time.c(delta));
        return result;
    }

    public static b_2 endOfWeek(b_2 time) {
        b_2 result = startOfWeekAt(time).c(7);
        return result;
    }

    public static b_2 dayBefore(b_2 time) {
        b_2 withoutSecondField = time.f(time.j() - 1);
        return new b_2(withoutSecondField, pacificZone());
    }

    public static org.a.a.g pacificZone() {
        if (0 == FirebaseActivity.dateOffset) {
            return org.a.a.g.a("America/Los_Angeles");
        }
        return org.a.a.g.a();
    }

    public static long roundToNearestMinute(long millis) {
        long partialMinute = millis % 60000;
        if (partialMinute < 30000) {
            millis = millis - partialMinute;
        } else {
            millis = millis + (60000 - partialMinute);
        }
        return millis;
    }

    public static long roundToNearestSecond(long millis) {
        long partialSecond = millis % 1000;
        if (partialSecond < 500) {
            millis = millis - partialSecond;
        } else {
            millis = millis + (1000 - partialSecond);
        }
        return millis;
    }

}
