package com.welmerix.rateraide.model;

import android.os.Parcelable;

import com.google.firebase.database.a;

import org.a.a.b_2;

/**
 * Base for a time span of sessions. Ordering, equality and the hash all come from the period's
 * date.
 */
public abstract class Period implements Parcelable, Comparable {

    protected b_2 date;
    protected boolean dirty = false;

    public int compareDates(Period other) { return getDate().b(other.getDate()); }
    public abstract b_2 getDate();

    public void loadFromSnapshot(a snapshot) { } // Override as necessary

    public b_2[] getBounds() {
        // Default bounds are empty, both ends being the same instant.
        return new b_2[]{ date, date };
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
        // Periods of different subclasses are never equal.
        if (getClass() == o.getClass()) {
            Period otherPeriod = (Period)o;
            b_2 otherDate = otherPeriod.getDate();
            // Compares two fields of the date only, so other fields such as time of day are
            // ignored.
            if ((date.i() == otherDate.i()) && (date.f() == otherDate.f())) {
                rval = true;
            }
        }
        return rval;
    }

    @Override
    public int hashCode() {
        // Based on the full date text, while equals compares fewer fields, so equal periods can
        // hash differently.
        return getDate().toString().hashCode();
    }

    public boolean isDirty() { return dirty; }

}
