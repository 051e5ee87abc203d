/*
 * Flattens a Session into a field-only object for the wire: times become epoch milliseconds, the
 * task becomes a FirebaseTask, and each Type becomes a list of three longs keyed by the type's
 * key. The no-argument constructor leaves every field at its default. Values are read back only
 * through the getters, since no setters are shown.
 */
package com.welmerix.rateraide.model.wire;

import com.welmerix.rateraide.model.Session;
import com.welmerix.rateraide.model.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseSession {
  private long allotted;
  private long duration;
  private long earnings;
  private String name;
  private String note;
  private String sid;
  private long start;
  private long stop;
  private long surplus;
  private FirebaseTask task;
  private Map<String, List<Long>> types = new HashMap<>();

  public FirebaseSession() {
  }

  public FirebaseSession(Session session) {
    // Stores whatever getAllottedOrDuration returns, so this field can differ from the session's
    // plain allotted value.
    allotted = session.getAllottedOrDuration();
    duration = session.getDuration();
    earnings = session.getEarnings();
    name = session.getName();
    if (session.getNote() != null) {
      note = session.getNote();
    }
    sid = session.getSessionId();
    // Start and stop are read without a null check, so the session must have both set.
    start = session.getStart().getMillis();
    stop = session.getStop().getMillis();
    surplus = session.getSurplus();
    if (session.getTask() != null) {
      task = new FirebaseTask(session.getTask());
    }
    for (Type type: session.getTypes()) {
      // The order is fixed: index 0 is earnings, 1 is allotted and 2 is surplus, and readers must
      // index the same way. A later Type with the same key replaces the earlier entry in the map.
      List<Long> data = new ArrayList<>();
      data.add(type.getEarnings());
      data.add(type.getAllotted());
      data.add(type.getSurplus());
      types.put(type.getKey(), data);
    }
  }

  public long getAllotted() {
    return allotted;
  }

  public long getDuration() {
    return duration;
  }

  public long getEarnings() {
    return earnings;
  }

  public String getName() {
    return name;
  }

  public String getNote() {
    return note;
  }

  public String getSid() {
    return sid;
  }

  public long getStart() {
    return start;
  }

  public long getStop() {
    return stop;
  }

  public long getSurplus() {
    return surplus;
  }

  public FirebaseTask getTask() {
    return task;
  }

  public Map<String, List<Long>> getTypes() {
    return types;
  }
}
