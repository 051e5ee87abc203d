/*
 * Models a calendar month as a set of Week objects, taking its days from those weeks filtered to
 * its own month-of-year. Loading builds a Week for each weekly step across bounds widened to whole
 * weeks, asks each to load from the snapshot, and keeps those with sessions. An update routes a
 * session first to a matching day, then to a week it starts in, and otherwise to a new week.
 * Totals, counts, ratio and combined types are recomputed from the filtered days on each call, and
 * the parcel stores dirty, weeks and date millis.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class Month extends Period {

    public static final Parcelable.Creator<Month> CREATOR = new Parcelable.Creator<Month>() {
        @Override
        public Month createFromParcel(Parcel p) { return new Month(p); }
        @Override
        public Month[] newArray(int size) { return new Month[size]; }
    };

    /**
     * Weeks may reach into neighbouring months, so callers filter by month-of-year.
     */
    private Set<Week> weeks  = new HashSet<>();

    /**
     * Adds each day's allotted-or-actual duration, for getRatio.
     */
    private int sumDayDurations() {
        int total = 0;
        for (Day day : getDays()) { total += day.getTotalDuration(); }
        return total;
    }

    /**
     * Gathers from every week the days filterDays returns for this month-of-year; order follows
     * HashSet iteration, so it is unspecified.
     */
    private List<Day> getDays() {
        int month = date.getMonthOfYear();
        List<Day> rval = new ArrayList<>();
        for (Week w : weeks) {
            rval.addAll(w.filterDays(month, false));
        }
        return rval;
    }

    private Month(Parcel p) {
        dirty = p.readByte() != 0;
        List<Week> pulledWeeks = new ArrayList<>();
        p.readTypedList(pulledWeeks, Week.CREATOR);
        for (Week w : pulledWeeks) { weeks.add(w); }
        // The date is rebuilt in the Pacific zone from the millis written by writeToParcel.
        date = new DateMidnight(p.readLong(), TimeUtils.pacificZone());
    }

    public Month() {
        this(TimeUtils.now());
    }

    public Month(DateMidnight date) {
        // Normalised to the first of the month, so any date within the month yields an equal
        // Month.
        this.date = TimeUtils.startOfMonth(date);
    }

    @Override
    public DateMidnight[] getBounds() {
        // Widened to whole weeks, from the start of the week holding the first of the month to the
        // end of the week holding the first of the next month.
        return new DateMidnight[]{ TimeUtils.startOfWeekAt(date), TimeUtils.endOfWeek(date.plusMonths(1)) };
    }

    public int getCount() {
        int month = date.getMonthOfYear();
        int rval = 0;
        // Each week counts only its earnings inside this month-of-year.
        for (Week week : weeks) { rval += week.getEarningsInMonth(month); }
        return rval;
    }

    @Override
    public DateMidnight getDate() { return date; }

    @Override
    public Period offsetBy(int amount) {
        return new Month(date.plusMonths(amount));
    }

    @Override
    public long getTotal() {
        long rval = 0;
        for (Day day : getDays()) { rval += day.getTotal(); }
        return rval;
    }

    @Override
    public String getTitle() {
        return org.joda.time.format.DateTimeFormat.forPattern("MMMM yyyy").print(date);
    }

    public boolean containsSession(Session session) {
        DateMidnight monthAfter = date.plusMonths(1);
        DateTime sessionStart = session.getStart();
        // A half-open span: from the first of this month up to, but not including, the first of
        // the next.
        return (!sessionStart.isBefore(date) && sessionStart.isBefore(monthAfter));
    }

    @Override
    public void updateSession(Session session) {
        // Sessions starting outside this month are ignored.
        if (containsSession(session)) {
            // A copy kept on a day the session no longer starts on is removed first.
            for (Day day : getDays()) if (day.containsSession(session) && !day.startsOn(session)) removeSession(session);
            for (Day day : getDays()) {
                // Returning after the first match keeps the session on exactly one day.
                if (day.containsSession(session) || day.startsOn(session)) {
                    day.updateSession(session);
                    return;
                }
            }
            for (Week week : weeks) {
                if (week.startsInWeek(session)) {
                    week.updateSession(session);
                    return;
                }
            }
            // No stored week holds the start, so a new week seeded from the session start is
            // created and kept.
            Week week = new Week(session.getStart());
            week.updateSession(session);
            weeks.add(week);
        }
    }

    @Override
    public void removeSession(Session session) {
        // The work happens on a copy so emptied weeks can be dropped through its iterator; every
        // week is asked, since the session may sit in any of them.
        Set<Week> updatedWeeks = new HashSet<>(weeks);
        Iterator<Week> iterator = updatedWeeks.iterator();
        while (iterator.hasNext()) {
            Week week = iterator.next();
            week.removeSession(session);
            if (week.getDayCount() == 0) {
                iterator.remove();
            }
        }
        weeks = updatedWeeks;
    }

    @Override
    public boolean isToday() {
        // Equality compares the first days' year and day-of-year.
        Month currentMonth = new Month();
        return equals(currentMonth);
    }

    public boolean isLastMonth() {
        // Built from the start of this month, while isToday uses plain now.
        Month lastMonth = new Month(TimeUtils.startOfThisMonth().minusMonths(1));
        return equals(lastMonth);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A linear search over this month's sessions, returning null when no id matches.
     */
    public Session findSession(String sessionId) {
        for (Session s : getSessions()) {
            if (s.getSessionId().equals(sessionId)) {
                return s;
            }
        }
        return null;
    }

    public int getDayCount() {
        return getDays().size();
    }

    /**
     * Same rules as Day.getRatio but over this month's days, with no session-count check; an empty
     * month gives 1 through the zero-over-zero case.
     */
    public double getRatio() { // TODO: Getting ridiculously confusing, handling of zeros
        double numerator = 1;
        double duration = sumDayDurations();
        double total = getTotal();
        if (0 != total) {
            numerator = (0 == duration) ? total : duration;
            numerator /= total;
        } else {
            numerator = (0 == duration) ? 1 : 999.9;
        }
        return numerator;
    }

    public int getMonthOfYear() {
        return date.getMonthOfYear();
    }

    public List<CombinedType> getCombinedTypes(boolean sort) {
        Map<String, CombinedType> cts = new HashMap<>();
        for (Day d : getDays()) {
            // Each day's CombinedType is wrapped again, so a month entry holds per-day combined
            // types as its members.
            List<CombinedType> types = d.getCombinedTypes(false);
            for (Type t : types) {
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

    public List<Week> getWeeks(boolean sort) {
        List<Week> rval = new ArrayList<>(weeks);
        int month = getMonthOfYear();
        // Filter out empty weeks
        Iterator<Week> iterator = rval.iterator();
        while (iterator.hasNext()) {
            Week week = iterator.next();
            // Empty here means no duration inside this month.
            if (week.getDurationInMonth(month) == 0) {
                iterator.remove();
            }
        }
        if (sort) {
            Collections.sort(rval);
        }
        return rval;
    }

    public Day getToday() {
        Day today = null;
        for (Day day : getDays()) {
            if (day.isToday()) {
                today = day;
                break;
            }
        }
        if (today == null) {
            // Falls back to a new empty Day for the current date, which is not stored in the
            // month.
            return new Day();
        }
        return today;
    }

    private List<Session> getSessions() {
        List<Session> rval = new ArrayList<>();
        int month = getMonthOfYear();
        for (Week w : weeks) {
            rval.addAll(w.getSessionsInMonth(month));
        }
        return rval;
    }

    public Week getCurrentWeek() {
        Week currentWeek = null;
        for (Week week : weeks) {
            if (week.isToday()) {
                currentWeek = week;
                break;
            }
        }
        if (currentWeek == null) {
            // Falls back to a new empty Week, which is not added to the set.
            return new Week();
        }
        return currentWeek;
    }

    @Override
    public int getSessionCount() {
        int count = 0;
        for (Day d : getDays()) {
            count += d.getSessionCount();
        }
        return count;
    }

    @Override
    public void loadFromSnapshot(DataSnapshot snapshot) {
        DateMidnight[] bounds = getBounds();
        DateMidnight lower = bounds[0];
        DateMidnight upper = bounds[1];
        Set<Week> updatedWeeks = new HashSet<>();
        // One week is created per weekly step starting at the lower bound, while the step is still
        // before the upper bound.
        while (lower.isBefore(upper)) {
            Week week = new Week(lower);
            updatedWeeks.add(week);
            lower = lower.plusWeeks(1);
        }
        Iterator<Week> iterator = updatedWeeks.iterator();
        while (iterator.hasNext()) {
            Week week = iterator.next();
            week.loadFromSnapshot(snapshot);
            if (week.getSessionCount() == 0) {
                iterator.remove();
            }
        }
        // The new set replaces the old one only after all weeks have loaded.
        this.weeks = updatedWeeks;
        dirty = true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the private Parcel constructor.
        dest.writeByte((byte)(isDirty() ? 1 : 0));
        dest.writeTypedList(new ArrayList<>(weeks));
        dest.writeLong(date.getMillis());
    }

}
