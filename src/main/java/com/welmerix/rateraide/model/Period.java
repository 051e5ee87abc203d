/*
 * The base for calendar periods anchored on a midnight date, with a dirty flag that subclasses set
 * when their content changes. Ordering compares dates, and equality needs the same concrete class
 * plus the same year and day-of-year. Subclasses supply totals, session updates, offsets and
 * session counts.
 */
package com.welmerix.rateraide.model;

import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import org.joda.time.DateMidnight;

public abstract class Period implements Parcelable, Comparable {

    protected DateMidnight date;
    protected boolean dirty = false;

    public int compareDates(Period other) { return getDate().compareTo(other.getDate()); }
    public abstract DateMidnight getDate();

    /**
     * The default does nothing, so a period that does not override it keeps its content.
     */
    public void loadFromSnapshot(DataSnapshot snapshot) { } // Override as necessary

    public DateMidnight[] getBounds() {
        // The default bounds are an empty span at the date.
        return new DateMidnight[]{ date, date };
    }

    @Override
    public int compareTo(Object anotherInstance) {
        return compareDates((Period)anotherInstance);
    }

    public String getTitle() {
        return "Untitled Period";
    }

    public abstract long getTotal();
    public abstract boolean isToday();
    public abstract Period offsetBy(int amount);
    public abstract void updateSession(Session session);
    public abstract void removeSession(Session session);
    public abstract int getSessionCount();

    @Override
    public boolean equals(Object o) {
        boolean rval = false;
        // Different subclasses never compare equal, even when they share a date.
        if (getClass() == o.getClass()) {
            Period otherPeriod = (Period)o;
            DateMidnight otherDate = otherPeriod.getDate();
            // Calendar fields are compared, not millis, so same-day dates in different zones still
            // match.
            if ((date.getDayOfYear() == otherDate.getDayOfYear()) && (date.getYear() == otherDate.getYear())) {
                rval = true;
            }
        }
        return rval;
    }

    @Override
    public int hashCode() {
        // Based on the same two fields that equals compares.
        return getDate().getYear() * 366 + getDate().getDayOfYear();
    }

    public boolean isDirty() { return dirty; }

}
