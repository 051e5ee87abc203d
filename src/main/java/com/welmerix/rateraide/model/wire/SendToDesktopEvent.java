/*
 * Carries a block's id, label and URL together with a task id, stamped with a nonce taken from the
 * clock at construction.
 */
package com.welmerix.rateraide.model.wire;

import com.welmerix.rateraide.desktop.DesktopBlock;
import com.welmerix.rateraide.desktop.DesktopTask;

import org.joda.time.DateTime;

public class SendToDesktopEvent {
  private final long nonce;
  private String blockId;
  private String blockLabel;
  private String taskId;
  private String url;

  public SendToDesktopEvent() {
    // The nonce is the current time in milliseconds, so two events built in the same millisecond
    // share it.
    this.nonce = new DateTime().getMillis();
  }

  public SendToDesktopEvent(DesktopBlock block, DesktopTask task) {
    // Chaining here is what assigns the final nonce; without it the field would be left
    // unassigned.
    this();
    blockId = block.getId();
    blockLabel = block.getLabel();
    taskId = task.getTaskId();
    url = block.getUrl();
  }

  public String getBlockId() {
    return blockId;
  }

  public String getBlockLabel() {
    return blockLabel;
  }

  public long getNonce() {
    return nonce;
  }

  public String getTaskId() {
    return taskId;
  }

  public String getUrl() {
    return url;
  }
}
