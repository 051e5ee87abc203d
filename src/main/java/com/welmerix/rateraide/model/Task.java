/*
 * Describes the task a session works on: a type string, an optional id, an optional link, and
 * acquire times in milliseconds. The allotted time is derived from the type whenever setType runs,
 * while the snapshot and Parcel constructors take it as stored. initialAcquireTime starts equal to
 * acquireTime in every constructor except the Parcel one, which reads it directly, and only the
 * JSON constructor can replace it. isRecentlyAcquired measures from that initial time. JSON holds
 * times in whole seconds, so the JSON constructor multiplies by 1000 and toJson divides.
 */
package com.welmerix.rateraide.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.welmerix.rateraide.util.AppPrefs;
import com.welmerix.rateraide.util.DisplayUtils;
import com.welmerix.rateraide.util.TimeUtils;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class Task implements Parcelable {
    private long acquireTime;
    private long allotted;
    private String hubUrl;
    private long initialAcquireTime;
    private String taskId;
    private String type;

    public Task(DataSnapshot snap) {
        this.acquireTime = 0L;
        this.allotted = 0L;
        this.taskId = null;
        this.initialAcquireTime = 0L;
        if (snap.hasChild("acquire")) {
            this.acquireTime = (Long) snap.child("acquire").getValue();
        }
        // As in the other constructors, the initial acquire time starts as the acquire time.
        this.initialAcquireTime = this.acquireTime;
        // A non-Long allotted value is treated as no allotted time instead of failing the load.
        try {
            if (snap.hasChild("allotted")) {
                this.allotted = (Long) snap.child("allotted").getValue();
            }
        } catch (ClassCastException e) {
            this.allotted = 0L;
        }
        if (snap.hasChild("taskId")) {
            // An id stored as a number is turned into its decimal string.
            try {
                this.taskId = (String) snap.child("taskId").getValue();
            } catch (ClassCastException e2) {
                this.taskId = ((Long)snap.child("taskId").getValue()).toString();
            }
        }
        // Read without a presence check, so a snapshot lacking "type" leaves the type null.
        this.type = (String) snap.child("type").getValue();
    }

    public Task(String type) {
        this(type, null);
    }

    public Task(String type, String taskId) {
        this(type, taskId, 0L);
    }

    public Task(String type, String taskId, long acquire) {
        this.acquireTime = 0L;
        this.allotted = 0L;
        this.taskId = null;
        this.initialAcquireTime = 0L;
        // A non-positive acquire time, as passed by the shorter constructors, means now. Both
        // paths go through TimeUtils normalization.
        this.acquireTime = (acquire > 0) ? TimeUtils.fromMillisNormalized(acquire).getMillis() : TimeUtils.nowNormalized().getMillis();
        // An empty or null id is kept as null.
        if (null != taskId && taskId.length() > 0) {
            this.taskId = taskId;
        }
        setType(type);
        this.initialAcquireTime = this.acquireTime;
    }

    public Task(JSONObject json) throws JSONException {
        // optString yields "" and optLong yields 0 for absent keys, so a missing id becomes null
        // and a missing acquire time becomes now. Any stored "allotted" is ignored and derived
        // again from the type.
        this(json.getString("type"), json.optString("taskId"), json.optLong("acquire") * 1000L);
        if (json.has("initialAcquireTime")) {
            this.initialAcquireTime = new DateTime(json.getLong("initialAcquireTime") * 1000L).getMillis();
        }
        if (json.has("hubUrl")) {
            this.hubUrl = json.getString("hubUrl");
        }
    }

    public long getAcquireTime() {
        return this.acquireTime;
    }

    public void setAcquireTime(long acquireTime) {
        // Changes only the current acquire time; the initial time used by isRecentlyAcquired is
        // left as it was.
        this.acquireTime = acquireTime;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getAllotted() {
        return this.allotted;
    }

    public void setType(String type) {
        // Keeps allotted in step with the type: it is the seconds value DisplayUtils parses from
        // the type string, times 1000.
        this.allotted = DisplayUtils.parseSecondsField(type) * 1000L;
        this.type = type;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public void setHubUrl(String hubUrl) {
        this.hubUrl = hubUrl;
    }

    public String getType() {
        return this.type;
    }

    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel source) {
            return new Task(source);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isRecentlyAcquired() {
        // True while less than AppPrefs.twoHoursMillis has passed since the initial acquire time,
        // so later changes to acquireTime do not extend the window.
        return TimeUtils.nowNormalized().getMillis() - getInitialAcquireTime() < AppPrefs.twoHoursMillis;
    }

    public String getHubUrl() {
        return hubUrl;
    }

    public long getInitialAcquireTime() {
        return initialAcquireTime;
    }

    public boolean hasHubUrl() {
        return null != hubUrl;
    }

    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("acquire", acquireTime / 1000L);
            json.put("allotted", allotted / 1000L);
            // putOpt skips null values, so a missing link or id is left out; the initial acquire
            // time is always written.
            json.putOpt("hubUrl", hubUrl);
            json.putOpt("initialAcquireTime", initialAcquireTime / 1000L);
            json.putOpt("taskId", taskId);
            json.put("type", type);
        } catch (JSONException ex) {
            ex.printStackTrace();
            json = null;
        }
        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(acquireTime);
        dest.writeLong(allotted);
        dest.writeString(hubUrl);
        dest.writeLong(initialAcquireTime);
        dest.writeString(taskId);
        dest.writeString(type);
    }

    /**
     * Field order must match writeToParcel.
     */
    private Task(Parcel in) {
        this.acquireTime = 0L;
        this.allotted = 0L;
        this.taskId = null;
        this.initialAcquireTime = 0L;
        this.acquireTime = in.readLong();
        this.allotted = in.readLong();
        this.hubUrl = in.readString();
        this.initialAcquireTime = in.readLong();
        this.taskId = in.readString();
        this.type = in.readString();
    }
}
