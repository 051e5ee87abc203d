/*
 * Holds the sessions of one calendar day starting at midnight, deciding membership by session
 * start within the half-open span [date, next midnight). Earnings, durations, ratio and combined
 * types are recomputed on each call by iterating the set. Loading from a snapshot, or an accepted
 * update, sets the dirty flag. The parcel stores dirty, sessions and date millis in that order,
 * and the private constructor reads them back in the same order.
 */
package com.welmerix.rateraide.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.welmerix.rateraide.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class Day extends Period {

    public static final Parcelable.Creator<Day> CREATOR = new Parcelable.Creator<Day>() {
        @Override
        public Day createFromParcel(Parcel p) { return new Day(p); }
        @Override
        public Day[] newArray(int size) { return new Day[size]; }
    };

    /**
     * Created on the first getTitle and shared by all days: the weekday name followed by the
     * locale's short date style.
     */
    private static DateTimeFormatter titleFormatter;

    /**
     * Being a HashSet, updates depend on Session equality to find the stored copy.
     */
    private final Set<Session> sessions = new HashSet<>();

    public Day() { this(TimeUtils.now()); }

    public Day(DateMidnight date) {
        this.date = TimeUtils.inDefaultZone(date);
    }

    public Day(DateTime date) {
        this.date = TimeUtils.fromDate(date);
    }

    private Day(Parcel p) {
        dirty = p.readByte() != 0;
        List<Session> pulledSessions = new ArrayList<>();
        p.readTypedList(pulledSessions, Session.CREATOR);
        for (Session s : pulledSessions) { sessions.add(s); }
        // The date is rebuilt in the Pacific zone from the millis written by writeToParcel.
        date = new DateMidnight(p.readLong(), TimeUtils.pacificZone());
    }

    @Override
    public DateMidnight[] getBounds() {
        return new DateMidnight[]{ date, date.plusDays(1) };
    }

    /**
     * Sums getTotalEarnings over all sessions, giving 0 for an empty day.
     */
    public int getCount() {
        int rval = 0;
        for (Session session : sessions) { rval += session.getTotalEarnings(); }
        return rval;
    }

    /**
     * The first type seen for a key is wrapped in a new CombinedType, and later ones merge into
     * it; two sessions each with key "x" yield one entry with summed totals.
     */
    public List<CombinedType> getCombinedTypes(boolean sort) {
        Map<String, CombinedType> cts = new HashMap<>();
        for (Session s : sessions) {
            for (Type t : s.getTypes()) {
                String key = t.getKey();
                if (cts.containsKey(key)) {
                    cts.get(key).merge(t);
                } else {
                    cts.put(key, new CombinedType(t));
                }
            }
        }
        List<CombinedType> rval = new ArrayList<>(cts.values());
        if (sort) {
            Collections.sort(rval);
        }
        return rval;
    }

    @Override
    public DateMidnight getDate() {
        return date;
    }

    @Override
    public long getTotal() {
        long duration = 0;
        for (Session session : sessions) { duration += session.getDuration(); }
        // Raw durations are summed and rounded once, so per-session rounding errors do not add up.
        return TimeUtils.roundToNearestMinute(duration);
    }

    public long getTotalDuration() {
        long duration = 0;
        // Unlike getTotal, this uses allotted-or-actual time and is not rounded.
        for (Session session : sessions) { duration += session.getAllottedOrDuration(); }
        return duration;
    }

    @Override
    public String getTitle() {
        if (titleFormatter == null) {
            titleFormatter = org.joda.time.format.DateTimeFormat.forPattern("EEEE, " + org.joda.time.format.DateTimeFormat.patternForStyle("S-", Locale.getDefault()));
        }
        return titleFormatter.print(date);
    }

    @Override
    public boolean isToday() {
        Day today = new Day();
        // Period.equals compares year and day-of-year, so any Day for the current date matches.
        return equals(today);
    }

    public boolean isYesterday() {
        Day yesterday = new Day(TimeUtils.now().minusDays(1));
        return equals(yesterday);
    }

    public boolean containsSession(Session session) { return sessions.contains(session); }

    @Override
    public int describeContents() { return 0; }

    /**
     * With no sessions the ratio is 1. Otherwise it is allotted-or-actual over rounded total, e.g.
     * 5400000 over 3600000 gives 1.5; zero duration counts as the total, giving 1. A zero total
     * gives 1 when duration is also zero, else 999.9.
     */
    public double getRatio() { // TODO: Getting ridiculously confusing, handling of zeros
        int sessionCount = getSessionCount();
        double numerator = 1;
        if (sessionCount > 0) {
            double duration = getTotalDuration();
            double total    = getTotal();
            if (0 != total) {
                numerator = (0 == duration) ? total : duration;
                numerator /= total;
            } else {
                numerator = (0 == duration) ? 1 : 999.9;
            }
        }
        return numerator;
    }

    public List<Session> getSessions(boolean sort) {
        List<Session> rval = new ArrayList<>(sessions);
        if (sort) { Collections.sort(rval); }
        return rval;
    }

    @Override
    public int getSessionCount() {
        return sessions.size();
    }

    public boolean startsOn(Session session) {
        DateMidnight targetDay = date.plusDays(1);
        DateTime sessionStart = session.getStart();
        // The start is inclusive and the next midnight exclusive.
        return (!sessionStart.isBefore(date) && sessionStart.isBefore(targetDay));
    }

    @Override
    public Period offsetBy(int amount) {
        // A negative amount moves back that many days.
        return new Day(date.plusDays(amount));
    }

    @Override
    public void updateSession(Session session) {
        // Sessions starting on other days are ignored, so the caller picks the day; remove then
        // add replaces an equal stored session with the new instance.
        if (startsOn(session)) {
            sessions.remove(session);
            sessions.add(session);
            dirty = true;
        }
    }

    @Override
    public void removeSession(Session session) {
        // Unlike updateSession, this leaves the dirty flag unchanged.
        sessions.remove(session);
    }

    @Override
    public void loadFromSnapshot(DataSnapshot snapshot) {

        // Clearing first means only snapshot children that start within this day remain after
        // loading.
        sessions.clear();

        long start = date.getMillis();
        long until = date.plusDays(1).getMillis();

        for (DataSnapshot child : snapshot.getChildren()) {
            // Each child's "start" value is handed to Joda's DateTime object constructor.
            DateTime sessionStart = new DateTime(child.child("start").getValue());
            if (!sessionStart.isBefore(start) && sessionStart.isBefore(until)) {
                Session newSession = new Session(child);
                sessions.add(newSession);
            }
        }

        dirty = true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the private Parcel constructor.
        dest.writeByte((byte)(isDirty() ? 1 : 0));
        dest.writeTypedList(new ArrayList<>(sessions));
        dest.writeLong(date.getMillis());
    }
}
