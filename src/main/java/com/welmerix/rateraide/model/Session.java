/*
 * Holds one timed work session: its allotted, elapsed and surplus times, earnings, name, note,
 * start and stop, an optional Task, and a set of Type entries. A session can be built fresh, from
 * a database snapshot, from a JSON object or from a Parcel. Each loader starts from the defaults
 * set by the no-argument constructor and then overwrites fields. JSON carries times in whole
 * seconds, so loadFromJson multiplies by 1000 and toJson divides, while snapshot values are taken
 * as stored. Equality and hashing use sessionId alone, and ordering is by start time with
 * sessionId as the tie-break.
 */
package com.welmerix.rateraide.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.welmerix.rateraide.util.AppPrefs;
import com.welmerix.rateraide.util.DisplayUtils;
import com.welmerix.rateraide.util.PushIdGenerator;
import com.welmerix.rateraide.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session implements Parcelable, Comparable {

    public enum Status {INACTIVE, ACTIVE, RESUMABLE};

    /**
     * Milliseconds, like duration and surplus; the JSON form holds these three as whole seconds.
     */
    private long allotted;
    private long duration;
    /**
     * Kept as read, with no seconds-to-milliseconds scaling in any loader or writer.
     */
    private long earnings;
    private String name;
    private String note;
    private String sessionId;
    private DateTime start;
    private DateTime stop;
    private long surplus;
    private Task task;
    /**
     * Entries are unique by key, because Type equality and hashing use the key only.
     */
    private Set<Type> types;

    public Session() {
        this.allotted = 0L;
        this.duration = 0L;
        this.earnings = 0L;
        this.name = "untitled session";
        this.note = null;
        // Each fresh session gets a new push id, and the other constructors replace it afterwards.
        this.sessionId = PushIdGenerator.generatePushId();
        this.start = TimeUtils.nowNormalized();
        this.stop = this.start;
        this.surplus = 0L;
        this.task = null;
        this.types = new HashSet<>();
    }

    private Session(String sessionId) {
        // Runs the defaults first, so the id generated there is discarded in favour of the given
        // one.
        this();
        this.sessionId = sessionId;
    }

    public Session(DataSnapshot snapshot) {
        this(snapshot.getKey());
        loadFromSnapshot(snapshot);
    }

    public Session(String sessionId, JSONObject json) {
        this();
        this.sessionId = sessionId;
        loadFromJson(json);
    }

    /**
     * Required keys are read with getLong and getString, so a missing one throws. The catch below
     * then leaves the fields read so far set and the rest at their defaults. Start and stop are
     * epoch seconds, so a start of 1500 becomes a DateTime at 1,500,000 ms.
     */
    private void loadFromJson(JSONObject json) {
        try {
            this.allotted = json.getLong("allotted") * 1000L;
            this.duration = json.getLong("duration") * 1000L;
            this.earnings = json.getLong("earnings");
            this.name = json.getString("name");
            this.start = new DateTime(json.getLong("start") * 1000L);
            this.stop = new DateTime(json.getLong("stop") * 1000L);
            this.surplus = json.getLong("surplus") * 1000L;
            if (!json.isNull("task")) {
                // The task entry is read through getString and then parsed again as an object.
                JSONObject taskData = new JSONObject(json.getString("task"));
                this.task = new Task(taskData);
            }
            this.types.clear();
            // When a "data" object exists, only its "note" is used; a top-level "note" is read
            // only when "data" is absent or null.
            if (!json.isNull("data")) {
                JSONObject dataData = json.getJSONObject("data");
                if (dataData.has("note")) this.note = dataData.getString("note");
            } else if (!json.isNull("note")) {
                this.note = json.getString("note");
            }
            // type keys of sessions noted as "iPhone" are converted before use
            boolean hasPhone = (null != note && note.equals("iPhone"));
            if (!json.isNull("types")) {
                JSONObject typeData = json.getJSONObject("types");
                Iterator<String> keys = typeData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray data = typeData.getJSONArray(key);
                    // Only for the "iPhone" note is the key rewritten through appendCount with
                    // AppPrefs.pageSize before the Type is built, so for those sessions the
                    // in-memory key differs from the stored one.
                    if (hasPhone) key = DisplayUtils.appendCount(AppPrefs.pageSize, key);
                    Type type = new Type(key, data);
                    this.types.add(type);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each field is overwritten only if its child exists, so absent children keep the constructor
     * defaults. Numeric children are cast to Long, and start and stop are used as millisecond
     * values without scaling.
     */
    private void loadFromSnapshot(DataSnapshot snap) {
        if (snap.hasChild("allotted")) this.allotted = (Long) snap.child("allotted").getValue();
        if (snap.hasChild("duration")) this.duration = (Long) snap.child("duration").getValue();
        if (snap.hasChild("earnings")) this.earnings = (Long) snap.child("earnings").getValue();
        if (snap.hasChild("name")) this.name = (String) snap.child("name").getValue();
        if (snap.hasChild("note")) this.note = (String) snap.child("note").getValue();
        if (snap.hasChild("start")) this.start = new DateTime(snap.child("start").getValue());
        if (snap.hasChild("stop")) this.stop = new DateTime(snap.child("stop").getValue());
        if (snap.hasChild("surplus")) this.surplus = (Long) snap.child("surplus").getValue();
        if (snap.hasChild("types")) {
            for (DataSnapshot type : snap.child("types").getChildren()) this.types.add(new Type(type));
        }
        if (snap.hasChild("task")) this.task = new Task(snap.child("task"));
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public int compareByStart(Session other) {
        // Sessions with equal starts are ordered by id, so two sessions compare as 0 only when
        // their ids also match.
        if (!start.equals(other.start)) return start.compareTo(other.start);
        if (!sessionId.equals(other.sessionId)) return sessionId.compareTo(other.sessionId);
        return 0;
    }

    /**
     * Falls back to the elapsed time when nothing was allotted; for example, allotted 0 and
     * duration 45000 return 45000.
     */
    public long getAllottedOrDuration() {
        return (0L == allotted) ? duration : allotted;
    }

    /**
     * Linear scan that returns null when no entry has the key. Because keys are unique in the set,
     * at most one entry can match.
     */
    public Type findType(String typeKey) {
        Type match = null;
        for (Type type : types) {
            if (typeKey.equals(type.getKey())) {
                match = type;
                break;
            }
        }
        return match;
    }

    /**
     * Mirrors loadFromJson: millisecond fields are divided by 1000, dropping any remainder, and
     * the id is written as "sid" only on request. Returns null if any put fails.
     */
    public JSONObject toJson(boolean includeSessionId) {
        JSONObject json = new JSONObject();
        try {
            json.put("allotted", this.allotted / 1000L);
            json.put("duration", this.duration / 1000L);
            json.put("earnings", this.earnings);
            json.put("name", this.name);
            if (null != note) json.put("note", this.note);
            if (includeSessionId) json.put("sid", this.sessionId);
            json.put("start", this.start.getMillis() / 1000L);
            json.put("stop", this.stop.getMillis() / 1000L);
            json.put("surplus", this.surplus / 1000L);
            if (null != this.task) {
                JSONObject taskData = this.task.toJson();
                // The task's link and initial acquire time are left out of the session's JSON. A
                // session reloaded from this JSON therefore gets a task whose initial acquire time
                // equals its acquire time.
                taskData.remove("hubUrl");
                taskData.remove("initialAcquireTime");
                json.put("task", taskData);
            }
            JSONObject typeData = new JSONObject();
            for (Type type : this.types) typeData.put(type.getKey(), type.toJsonArray());
            // Written even when there are no types, as an empty object.
            json.put("types", typeData);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    public void setAllotted(long allotted) {
        this.allotted = allotted;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public void putType(Type type) {
        // HashSet.add keeps an existing equal element, so the old entry with the same key is
        // removed first to let the new values take its place.
        this.types.remove(type);// remove in interests of replacement
        this.types.add(type);
    }

    public void setStart(DateTime start) {
        // Passed through TimeUtils normalization rather than stored as given; setStop below does
        // the same.
        this.start = TimeUtils.fromMillisNormalized(start.getMillis());
    }

    /**
     * The highest-ordered type decides the code when its key has more than two comma-separated
     * parts, and the result is that type's key number. Otherwise the note "iPhone" gives 8,
     * "Android" gives 1, and anything else gives 0.
     */
    public int getDeviceCode() {
        int deviceCode = 0;
        List<Type> sorted = getSortedTypes();
        if (sorted.size() > 0 && sorted.get(sorted.size() - 1).hasSubtype()) {
            deviceCode = sorted.get(sorted.size() - 1).getKeyNumber();
        } else if (null != note && note.equals("iPhone")) {
            deviceCode = 8;
        } else if (null != note && note.equals("Android")) {
            deviceCode = 1;
        }
        return deviceCode;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStop(DateTime stop) {
        this.stop = TimeUtils.fromMillisNormalized(stop.getMillis());
    }

    public long getDuration() {
        return duration;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setEarnings(long earnings) {
        this.earnings = earnings;
    }

    @Override
    public int compareTo(Object o) {
        // Casts its argument, so comparing with a non-Session throws ClassCastException.
        return this.compareByStart((Session) o);
    }

    public long getEarnings() {
        return earnings;
    }

    public void setSurplus(long surplus) {
        this.surplus = surplus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Equality ignores every field but the id, matching hashCode.
        return other instanceof Session && sessionId.equals(((Session) other).sessionId);
    }

    public String getNote() {
        return note;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * With a non-zero duration the result is allotted over duration, or 1.0 when nothing was
     * allotted; for example, allotted 90000 and duration 60000 give 1.5. With zero duration the
     * result is 999.0 if time was allotted and 1.0 otherwise.
     */
    public double getAllottedRatio() {
        return (0L != duration) ?
                (double) ((0L != allotted) ? allotted : duration) / duration :
                ((0L != allotted) ? 9.99e+2 : 1.0);
    }

    @Override
    public int hashCode() {
        return sessionId.hashCode();
    }

    public DateTime getStart() {
        return start;
    }

    public DateTime getStop() {
        return stop;
    }

    public long getSurplus() {
        return surplus;
    }

    public Task getTask() {
        return task;
    }

    public int getTotalAllotted() {
        int total = 0;
        // Sums over every type entry; an empty set gives 0. The two totals below work the same
        // way.
        for (Type type : types) total += type.getAllotted();
        return total;
    }

    public int getTotalEarnings() {
        int total = 0;
        for (Type type : types) total += type.getEarnings();
        return total;
    }

    public int getTotalSurplus() {
        int total = 0;
        for (Type type : types) total += type.getSurplus();
        return total;
    }

    /**
     * Returns the live set, so changes made through it alter this session.
     */
    public Set<Type> getTypes() {
        return types;
    }

    /**
     * Sorts a copy by Type.compareOrder (category, then duration, then key number); the set itself
     * stays unordered.
     */
    public List<Type> getSortedTypes() {
        List sorted = new ArrayList<Type>(types);
        Collections.sort(sorted);
        return sorted;
    }

    public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel source) {
            return new Session(source);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    /**
     * Reads must follow the exact field order of writeToParcel. this() runs first only to set
     * defaults, which are then overwritten.
     */
    private Session(Parcel in) {
        this();
        this.allotted = in.readLong();
        this.duration = in.readLong();
        this.earnings = in.readLong();
        this.name = in.readString();
        this.note = in.readString();
        this.sessionId = in.readString();
        this.start = new DateTime(in.readLong());
        this.stop = new DateTime(in.readLong());
        this.surplus = in.readLong();
        this.task = in.readParcelable(Task.class.getClassLoader());
        List<Type> typeList = new ArrayList<>();
        // Types travel as a typed list and are rebuilt into a HashSet here.
        in.readTypedList(typeList, Type.CREATOR);
        this.types = new HashSet<>(typeList);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.allotted);
        dest.writeLong(this.duration);
        dest.writeLong(this.earnings);
        dest.writeString(this.name);
        dest.writeString(this.note);
        dest.writeString(this.sessionId);
        dest.writeLong(this.start.getMillis());
        dest.writeLong(this.stop.getMillis());
        dest.writeLong(this.surplus);
        dest.writeParcelable(this.task, 0);
        List<Type> typeList = new ArrayList<>(this.types);
        dest.writeTypedList(typeList);
    }
}
