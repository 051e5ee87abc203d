/*
 * Copies a Task's acquire time, allotted amount, id and type into a field-only object; the
 * no-argument constructor leaves both longs at zero and both strings null.
 */
package com.welmerix.rateraide.model.wire;

import com.welmerix.rateraide.model.Task;

public class FirebaseTask {
  private long acquire = 0L;
  private long allotted = 0L;
  private String taskId;
  private String type;

  public FirebaseTask(){}

  public FirebaseTask(Task task) {
    acquire = task.getAcquireTime();
    allotted = task.getAllotted();
    taskId = task.getTaskId();
    type = task.getType();
  }

  public long getAcquire() {
    return acquire;
  }

  public long getAllotted() {
    return allotted;
  }

  public String getTaskId() {
    return taskId;
  }

  public String getType() {
    return type;
  }
}
