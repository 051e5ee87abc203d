/*
 * Groups the sessions of one calendar week into Day objects, anchored at the week's start date.
 * loadFromSnapshot rebuilds the seven days from a snapshot and keeps only the days that got
 * sessions. updateSession and removeSession keep the list current afterwards: they add a Day when
 * a session starts on a day not yet held and drop days that become empty. Most totals go through
 * filterDays, where month 0 means the whole week and any other value keeps only the days in that
 * month of the year, so a week spanning two months can be split. The days list is not kept sorted.
 */
package com.welmerix.rateraide.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.welmerix.rateraide.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class Week extends Period {
    /**
     * Shared by all weeks and built on first use, with the default locale at that time.
     */
    private static DateTimeFormatter formatter;

    private List<Day> days;

    public Week() {
        this(TimeUtils.now());
    }

    public Week(DateTime date) {
        super();
        // Any date is moved to the start of its week, so two dates in the same week give weeks
        // with equal start dates.
        this.date = TimeUtils.startOfWeekFor(date);
        this.days = new ArrayList<>();
    }

    public Week(DateMidnight date) {
        super();
        this.date = TimeUtils.startOfWeekAt(date);
        this.days = new ArrayList<>();
    }

    public static final Parcelable.Creator<Week> CREATOR = new Parcelable.Creator<Week>() {
        @Override
        public Week createFromParcel(Parcel source) {
            return new Week(source);
        }

        @Override
        public Week[] newArray(int size) {
            return new Week[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDayCount() {
        // Counts only the Day objects held, which after loading are the days with at least one
        // session.
        return this.filterDays(0, false).size();
    }

    @Override
    public Period offsetBy(int distance) {
        // A negative distance moves back in time; the new week starts with no days loaded.
        return new Week(this.date.plusWeeks(distance));
    }

    /**
     * Returns a new list, so callers may change the week's own list while iterating the result.
     */
    public List<Day> filterDays(int month, boolean sorted) {
        List<Day> filtered = new ArrayList<>();
        for (Day d : this.days) {
            // A month of 0 means every day. Any other value is matched against the day's month of
            // year.
            if (0 == month || month == d.getDate().getMonthOfYear()) {
                filtered.add(d);
            }
        }
        if (sorted) {
            Collections.sort(filtered);
        }
        return filtered;
    }

    @Override
    public void loadFromSnapshot(DataSnapshot sessions) {
        DateMidnight dayDate = this.date;
        List<Day> weekDays = new ArrayList<>(7);
        // Creates seven consecutive days starting from the week's first day.
        for (int i = 0; i < 7; i++) {
            weekDays.add(new Day(dayDate));
            dayDate = dayDate.plusDays(1);// next day
        }
        // Every day is loaded from the same snapshot, and days with no sessions are dropped before
        // this list replaces the old one.
        for (Iterator<Day> iterator = weekDays.iterator(); iterator.hasNext(); ) {
            Day day = iterator.next();
            day.loadFromSnapshot(sessions);
            if (0 == day.getSessionCount()) {
                iterator.remove();
            }
        }
        this.days = weekDays;
        this.dirty = true;
    }

    public boolean startsInWeek(Session session) {
        DateMidnight next = this.date.plusWeeks(1);
        DateTime start = session.getStart();
        // Half-open range: a session starting exactly at the next week's start belongs to the next
        // week.
        return !start.isBefore(this.date) && start.isBefore(next);
    }

    public int getAllottedInMonth(int month) {
        int total = 0;
        List<Day> onDays = this.filterDays(month, false);
        // Adds each day's getTotalDuration, while getDurationInMonth below adds getTotal instead.
        for (Day day : onDays) total += day.getTotalDuration();
        return total;
    }

    @Override
    public DateMidnight[] getBounds() {
        // The start of this week and the start of the next one.
        return new DateMidnight[] {this.date, this.date.plusWeeks(1)};
    }

    public int getDurationInMonth(int month) {
        int total = 0;
        List<Day> onDays = this.filterDays(month, false);
        for (Day day : onDays) total += day.getTotal();
        return total;
    }

    @Override
    public String getTitle() {
        if (null == formatter) {
            formatter = org.joda.time.format.DateTimeFormat.forPattern(org.joda.time.format.DateTimeFormat.patternForStyle("S-", Locale.getDefault()));
        }
        // Shows the first and seventh day of the week, both in the locale's short date style.
        return formatter.print(this.date) + " - " + formatter.print(this.date.plusDays(6));
    }

    @Override
    public void updateSession(Session session) {
        // Sessions that start outside this week are ignored.
        if (this.startsInWeek(session)) {
            boolean found = false;
            // A copy kept on a day the session no longer starts on is removed first.
            for (Day day : this.filterDays(0, false)) if (day.containsSession(session) && !day.startsOn(session)) this.removeSession(session);
            // The first day that either holds the session or is its start day gets the update.
            for (Day day : this.filterDays(0, false)) {
                if (day.containsSession(session) || day.startsOn(session)) {
                    day.updateSession(session);
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (Day day : this.filterDays(0, false)) {
                    if (day.startsOn(session)) {
                        day.updateSession(session);
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                // No held day matched, so a new Day is created for the session's start date and
                // appended without sorting.
                Day day = new Day(session.getStart());
                day.updateSession(session);
                this.days.add(day);
            }
        }
    }

    public int getSessionCountInMonth(int month) {
        int total = 0;
        List<Day> onDays = this.filterDays(month, false);
        for (Day day : onDays) total += day.getSessionCount();
        return total;
    }

    @Override
    public long getTotal() {
        long total = 0;
        for (Day day : this.filterDays(0, false)) total += day.getTotal();
        return total;
    }

    @Override
    public void removeSession(Session session) {
        // Days that were already empty are dropped too, not only those emptied by this removal.
        for (Iterator<Day> iterator = this.days.iterator(); iterator.hasNext(); ) {
            Day day = iterator.next();
            if (day.containsSession(session)) day.removeSession(session);
            if (0 == day.getSessionCount()) iterator.remove();
        }
    }

    @Override
    public int getSessionCount() {
        int total = 0;
        List<Day> filteredDays = this.filterDays(0, false);
        for (Day day : filteredDays) total += day.getSessionCount();
        return total;
    }

    public List<Session> getSessionsInMonth(int month) {
        List<Session> combined = new ArrayList<>();
        List<Day> onDays = this.filterDays(month, false);
        for (Day day : onDays) combined.addAll(day.getSessions(false));
        // The merged sessions are ordered by start time, then by session id.
        Collections.sort(combined);
        return combined;
    }

    public double getRatioInMonth(int month) {
        double allotted = this.getAllottedInMonth(month);
        double duration = this.getDurationInMonth(month);
        // Follows the same rule as Session.getAllottedRatio: allotted 7200 and duration 3600 give
        // 2.0, and zero duration gives 999 or 1.
        return (0 != duration) ? ((0 != allotted) ? allotted : duration) / duration : ((0 != allotted) ? 9.99e+2 : 1);
    }

    public int getTotalEarnings() {
        int total = 0;
        // Sums each day's getCount as the week's earnings.
        for (Day day : this.filterDays(0, false)) total += day.getCount();
        return total;
    }

    public int getEarningsInMonth(int month) {
        int total = 0;
        List<Day> onDays = this.filterDays(month, false);
        for (Day day : onDays) total += day.getCount();
        return total;
    }

    @Override
    public DateMidnight getDate() {
        return date;
    }

    public boolean isLastWeek() {
        // Compares against the week starting one week before the current week's start, using the
        // equality defined by Period.
        return this.equals(new Week(TimeUtils.startOfWeek().minusWeeks(1)));
    }

    @Override
    public boolean isToday() {
        // True when this is the week that contains the current time.
        return this.equals(new Week());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the dirty flag, the days and the start date; the Parcel constructor reads them
        // back in the same order.
        dest.writeByte((byte) (this.isDirty() ? 1 : 0));
        dest.writeTypedList(new ArrayList<>(this.days));
        dest.writeLong(this.date.getMillis());
    }

    private Week(Parcel in) {
        super();
        List<Day> incoming;
        this.dirty = 0 != in.readByte();
        incoming = new ArrayList<>();
        in.readTypedList(incoming, Day.CREATOR);
        this.days = new ArrayList<>();
        for (Day day : incoming) this.days.add(day);
        // The start date is rebuilt in TimeUtils.pacificZone() rather than in the default zone.
        this.date = new DateMidnight(in.readLong(), TimeUtils.pacificZone());
    }
}
