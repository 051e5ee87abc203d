/*
 * Checks how a Session stores its types, how periods add those types up and count sessions, and
 * how sessions and tasks come back from JSON and from the database wire form. The helper builds a
 * session whose stop is 25 minutes after its start but whose duration is 1500999 ms, 999 ms more,
 * so a round trip shows whether the duration is kept exactly: the JSON form reads back 1500000
 * while the database form keeps 1500999. ACQUIRE is a fixed acquire time used to check that task
 * times survive.
 */
package com.welmerix.rateraide.model;

import com.welmerix.rateraide.TestSupport;
import com.welmerix.rateraide.model.wire.FirebaseSession;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    static final DateTimeZone LA = DateTimeZone.forID("America/Los_Angeles");
    static final long ACQUIRE = new DateTime(2024, 3, 6, 9, 5, LA).getMillis();

    /**
     * tasks becomes both the session's earnings and its one type's earnings; allotted and surplus
     * are given only to the type.
     */
    static Session session(DateTime start, String typeKey, long tasks, long allotted, long surplus) {
        Session s = new Session();
        s.setName("morning");
        s.setStart(start);
        s.setStop(start.plusMinutes(25));
        s.setDuration(1500999);
        s.setEarnings(tasks);
        s.putType(new Type(typeKey, tasks, allotted, surplus));
        return s;
    }

    @Test
    public void typesSortByNameTimeThenDeviceAndReplaceByKey() {
        Session s = new Session();
        // Keys go in out of order; the expected list shows sorting by name, then by the numeric
        // time field (30 < 60 < 120, not string order), then by the third field.
        for (String key : new String[]{"RR,60", "EXP,120", "EXP,60,8", "EXP,30", "EXP,60,1"}) {
            s.putType(new Type(key, 1, 60000, 0));
        }
        // A type with an existing key replaces the earlier one, so "EXP,30" ends with earnings 4
        // and there are still five types.
        s.putType(new Type("EXP,30", 4, 120000, 0));
        List<String> keys = new ArrayList<>();
        for (Type t : s.getSortedTypes()) {
            keys.add(t.getKey());
        }
        assertEquals(Arrays.asList("EXP,30", "EXP,60,1", "EXP,60,8", "EXP,120", "RR,60"), keys);
        assertEquals(4, s.findType("EXP,30").getEarnings());
        assertNull(s.findType("EXP,45"));
    }

    @Test
    public void combinedTypesAddUpOneKeyAcrossSessionsAndDays() {
        // Across three sessions on 6 and 7 March, EXP,60 adds up to earnings 2+3+4 = 9, allotted
        // 120000+180000+240000 = 540000 and surplus 100000+200000+0 = 300000; RR,60 occurs once
        // and is listed second.
        Month month = new Month(new DateMidnight(2024, 3, 6, LA));
        Session a = session(new DateTime(2024, 3, 6, 9, 0, LA), "EXP,60", 2, 120000, 100000);
        a.putType(new Type("RR,60", 1, 60000, 50000));
        month.updateSession(a);
        month.updateSession(session(new DateTime(2024, 3, 6, 14, 0, LA), "EXP,60", 3, 180000, 200000));
        month.updateSession(session(new DateTime(2024, 3, 7, 9, 0, LA), "EXP,60", 4, 240000, 0));
        List<CombinedType> types = month.getCombinedTypes(true);
        assertEquals(2, types.size());
        CombinedType exp = types.get(0);
        assertEquals("EXP,60 9 540000 300000 RR,60", exp.getKey() + " " + exp.getEarnings() + " " + exp.getAllotted() + " "
                + exp.getSurplus() + " " + types.get(1).getKey());
    }

    @Test
    public void aSessionMovedToAnotherDayOfItsWeekIsCountedThereOnce() {
        // The same move is checked for both period kinds.
        for (Period period : new Period[] {new Month(new DateMidnight(2024, 3, 6, LA)), new Week(new DateMidnight(2024, 3, 6, LA))}) {
            Session a = session(new DateTime(2024, 3, 6, 9, 0, LA), "EXP,60", 2, 120000, 0);
            period.updateSession(session(new DateTime(2024, 3, 7, 9, 0, LA), "EXP,60", 3, 180000, 0));
            period.updateSession(a);
            // The same Session object, moved to 7 March and updated again, must not leave a copy
            // under 6 March: the count stays 2, one per session.
            a.setStart(new DateTime(2024, 3, 7, 14, 0, LA));
            period.updateSession(a);
            // The title is the failure message, so a failure names the period kind.
            assertEquals(period.getTitle(), 2, period.getSessionCount());
        }
    }

    @Test
    public void sessionAndTaskSurviveTheirJson() throws Exception {
        // The key's 540 comes back from getAllotted as 540000, so the key's time field is taken as
        // seconds and turned into milliseconds; with no initial acquire time given,
        // getInitialAcquireTime equals the acquire time.
        Task task = new Task("EXP Mobile,540,8", "t-1", ACQUIRE);
        task.setHubUrl("https://hub.example/task/1");
        Task t = new Task(task.toJson());
        assertEquals("EXP Mobile,540,8 t-1 540000 " + ACQUIRE + " https://hub.example/task/1 " + ACQUIRE, t.getType() + " "
                + t.getTaskId() + " " + t.getAllotted() + " " + t.getAcquireTime() + " " + t.getHubUrl() + " " + t.getInitialAcquireTime());
        // A task built without an id reads back from its JSON with a null id.
        assertNull(new Task(new Task("Maps,60").toJson()).getTaskId());

        Session s = session(new DateTime(2024, 3, 6, 9, 0, LA), "Maps,60", 12, 720000, 60000);
        // The session's own allotted, 1620000, differs from the type's 720000, and
        // getAllottedOrDuration returns it after the round trip.
        s.setAllotted(1620000);
        s.setNote("iPhone");
        s.setTask(task);
        // Reparsing the serialised text means the Session constructor sees only what toJson wrote.
        JSONObject json = new JSONObject(s.toJson(true).toString());
        Session back = new Session(json.getString("sid"), json);
        assertEquals(s.getSessionId() + s.getStart().getMillis(), back.getSessionId() + back.getStart().getMillis());
        assertEquals(1500000 + " " + 1620000, back.getDuration() + " " + back.getAllottedOrDuration());
        // Type keys of iPhone sessions gain the iPhone device field.
        assertEquals(720000, back.findType("Maps,60,8").getAllotted());
        assertEquals(ACQUIRE, back.getTask().getInitialAcquireTime());
        // The hub URL that the task's own JSON kept is absent after the session's round trip.
        assertFalse(back.getTask().hasHubUrl());
    }

    @Test
    public void wireSessionIsReadBackFromTheDatabase() {
        // FirebaseSession is the form written under sessions/u1/<id>, and Month.loadFromSnapshot
        // reads every session under sessions/u1 back.
        Session s = session(new DateTime(2024, 3, 6, 23, 30, LA), "EXP Mobile,540,8", 3, 1620000, 1500000);
        s.setNote("Android");
        // The session's surplus, 120000, differs from the type's 1500000, so the two can be told
        // apart after reading back.
        s.setSurplus(120000);
        s.setTask(new Task("EXP Mobile,540,8", "t-2", ACQUIRE));
        TestSupport.write("sessions/u1/" + s.getSessionId(), new FirebaseSession(s));

        Month month = new Month(new DateMidnight(2024, 3, 1, LA));
        month.loadFromSnapshot(TestSupport.snapshot("sessions/u1"));
        Session back = month.findSession(s.getSessionId());
        assertEquals("morning Android 1500999 3 120000", back.getName() + " " + back.getNote() + " "
                + back.getDuration() + " " + back.getEarnings() + " " + back.getSurplus());
        assertEquals(s.getStart().getMillis(), back.getStart().getMillis());
        // With no session-level allotted set, getAllottedOrDuration falls back to the duration,
        // which this path keeps exactly at 1500999.
        assertEquals(1500999, back.getAllottedOrDuration());
        Type type = back.findType("EXP Mobile,540,8");
        assertEquals("3 1620000 1500000 540000", type.getEarnings() + " " + type.getAllotted() + " "
                + type.getSurplus() + " " + type.getDuration());
        // The task's allotted, 540000, is the key's 540 seconds in milliseconds.
        assertEquals("t-2 " + ACQUIRE + " 540000 " + ACQUIRE, back.getTask().getTaskId() + " "
                + back.getTask().getAcquireTime() + " " + back.getTask().getAllotted() + " " + back.getTask().getInitialAcquireTime());
    }
}
