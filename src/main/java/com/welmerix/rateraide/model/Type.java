/*
 * Holds one per-type tally within a session, identified by a comma-separated key. The first part
 * of the key is the category, and the duration and a key number are also parsed from the key.
 * Earnings, allotted and surplus come from a three-element array in a snapshot or JSON, or are
 * passed to the explicit-values constructor. Equality, hashing and therefore membership in a
 * Session's set use the key alone. Ordering is by category, then duration, then key number, and
 * the display helpers map category names to long names or short codes.
 */
package com.welmerix.rateraide.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.welmerix.rateraide.util.DisplayUtils;

import java.util.List;

import org.json.JSONArray;

public class Type implements Parcelable, Comparable {

    protected long duration;
    protected long allotted;
    protected long earnings;
    protected long surplus;
    protected String category;
    protected String key;

    public Type(DataSnapshot snap) {
        this.duration = 0L;
        this.allotted = 0L;
        this.earnings = 0L;
        this.surplus = 0L;
        this.key = snap.getKey();
        // The category is the text before the first comma, or the whole key when there is no
        // comma.
        this.category = key.split(",")[0];
        this.duration = DisplayUtils.parseSecondsField(key) * 1000L;
        // The value is a list of earnings, allotted and surplus, used unscaled.
        List values = (List) snap.getValue();
        this.earnings = (Long) values.get(0);
        this.allotted = (Long) values.get(1);
        this.surplus = (Long) values.get(2);
    }

    public Type(String key, long earnings, long allotted, long surplus) {
        // Passing null data leaves all three values at zero; they are then set below without
        // scaling.
        this(key, null);
        this.allotted = allotted;
        this.earnings = earnings;
        this.surplus = surplus;
    }

    public Type(String key, JSONArray data) {
        this.duration = 0L;
        this.allotted = 0L;
        this.earnings = 0L;
        this.surplus = 0L;
        this.key = key;
        this.category = key.split(",")[0];
        this.duration = DisplayUtils.parseSecondsField(key) * 1000L;
        // Unlike the snapshot form, allotted and surplus here are seconds and become milliseconds,
        // while earnings stay as they are. A failure partway keeps the values read before it.
        try {
            if (data != null) {
                this.earnings = data.getLong(0);
                this.allotted = data.getInt(1) * 1000L;
                this.surplus = data.getInt(2) * 1000L;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {
        @Override
        public Type createFromParcel(Parcel source) {
            return new Type(source);
        }

        @Override
        public Type[] newArray(int size) {
            return new Type[size];
        }
    };

    public long getDuration() {
        return duration;
    }

    public void setAllotted(long allotted) {
        this.allotted = allotted;
    }

    /**
     * Categories compare as strings. Within a category, shorter durations come first, and equal
     * durations fall back to the key number; for example, durations of 60000 and 90000 in the same
     * category give a negative result.
     */
    public int compareOrder(Type type) {
        int result;
        if (category.equals(type.category)) {
            if (duration != type.duration) {
                result = Long.valueOf(duration).compareTo(type.duration);
            } else result = Integer.valueOf(this.getKeyNumber()).compareTo(type.getKeyNumber());
        } else result = this.category.compareTo(type.category);
        return result;
    }

    public long getAllotted() {
        return allotted;
    }

    public void setEarnings(long earnings) {
        this.earnings = earnings;
    }

    public long getEarnings() {
        return earnings;
    }

    public void setSurplus(long surplus) {
        this.surplus = surplus;
    }

    public int getKeyNumber() {
        return DisplayUtils.parseThirdInt(key);
    }

    @Override
    public int compareTo(Object type) {
        return this.compareOrder((Type) type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getSurplus() {
        return surplus;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Type && key.equals(((Type) other).getKey());
    }

    public String getLabel() {
        // Earnings formatted by DisplayUtils, then a space and the category.
        return DisplayUtils.formatCount(earnings, null) + " " + category;
    }

    public String getDisplayName() {
        String name;
        // Matching ignores case and accepts either the exact word or the word followed by a space
        // and more text. So "SxS extra" maps to "Side by Side", while "sxsw" keeps its own
        // category.
        String test = category.toLowerCase();
        if (test.equals("exp") || test.indexOf("exp ") == 0
                || test.equals("experimental") || test.indexOf("experimental ") == 0) {
            name = "Experimental";
        } else if (test.equals("sxs") || test.indexOf("sxs ") == 0
                || test.equals("side by side") || test.indexOf("side by side ") == 0) {
            name = "Side by Side";
        } else if (test.equals("rr") || test.indexOf("rr ") == 0
                || test.equals("rev") || test.indexOf("rev ") == 0
                || test.equals("result review") || test.indexOf("result review ") == 0) {
            name = "Result Review";
        } else name = category;
        return name;
    }

    public String getShortCode() {
        String name;
        String test = category.toLowerCase();
        // Applies the same category tests as getDisplayName but returns short codes.
        if (test.equals("exp") || test.indexOf("exp ") == 0
                || test.equals("experimental") || test.indexOf("experimental ") == 0) {
            name = "EXP";
        } else if (test.equals("sxs") || test.indexOf("sxs ") == 0
                || test.equals("side by side") || test.indexOf("side by side ") == 0) {
            name = "SxS";
        } else if (test.equals("rr") || test.indexOf("rr ") == 0
                || test.equals("rev") || test.indexOf("rev ") == 0
                || test.equals("result review") || test.indexOf("result review ") == 0) {
            name = "RR";
        } else name = category;
        return name;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    public double getRatio() {
        // Allotted over surplus, so 120000 and 60000 give 2.0; zero surplus gives 999.0.
        return (0L != surplus) ? (double) allotted / surplus : 9.99e+2;
    }

    public String getKey() {
        return this.key;
    }

    public boolean hasSubtype() {
        // A key with three or more comma-separated parts counts as having a subtype, which
        // Session.getDeviceCode checks before using the key number.
        return this.key.split(",").length > 2;
    }

    public JSONArray toJsonArray() {
        // Reverse of the JSON constructor: allotted and surplus go back to whole seconds, dropping
        // any remainder.
        JSONArray data = new JSONArray();
        data.put(earnings);
        data.put(allotted / 1000L);
        data.put(surplus / 1000L);
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(duration);
        dest.writeLong(allotted);
        dest.writeLong(earnings);
        dest.writeLong(surplus);
        dest.writeString(category);
        dest.writeString(key);
    }

    /**
     * Reads in the order writeToParcel writes. The category is read as stored rather than derived
     * again from the key.
     */
    private Type(Parcel in) {
        this.duration = 0L;
        this.allotted = 0L;
        this.earnings = 0L;
        this.surplus = 0L;
        this.duration = in.readLong();
        this.allotted = in.readLong();
        this.earnings = in.readLong();
        this.surplus = in.readLong();
        this.category = in.readString();
        this.key = in.readString();
    }
}
