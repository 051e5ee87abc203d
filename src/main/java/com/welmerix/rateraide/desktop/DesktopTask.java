/*
 * Models one task: a query with optional locale and location, an acquire time, an id, and two
 * ordered lists of result blocks for the left and right sides. It is built from a Parcel written
 * by writeToParcel, or from a Firebase DataSnapshot whose blocks are read and then passed to
 * linkDuplicates to mark repeats across both sides. Callers get blocks as new lists, in display
 * order under a flip flag, one side at a time, or by id. Equality and hashing rest on taskId
 * alone, and age checks compare acquireTime with the current clock.
 */
package com.welmerix.rateraide.desktop;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public class DesktopTask implements Parcelable, Comparable {
  /**
   * Defaults to the epoch, so a task without acquireTime reads as very old and isRecent is false.
   */
  private DateTime acquireTime = new DateTime(0L);
  private List<DesktopBlock> leftBlocks = new ArrayList<DesktopBlock>();
  private List<DesktopBlock> rightBlocks = new ArrayList<DesktopBlock>();
  private String locale = "";
  private String location = "";
  private Long nonce = 0L;
  private String query = "";
  private String taskId = "";

  /**
   * Only filled from a Parcel; the snapshot constructor leaves it empty.
   */
  private String tag = "";

  /**
   * Every task ranks equal, so compareTo gives 0 for any pair.
   */
  public int compareRank(DesktopTask other) {
    return 0;
  }
  public long getAgeMillis() {
    long now = DateTime.now().getMillis();
    long then = acquireTime.getMillis();
    return now - then;
  }
  /**
   * Flipped puts right blocks before left. The list is new, but the blocks in it are shared with
   * this task.
   */
  public ArrayList<DesktopBlock> getBlocksOrdered(boolean flipped) {
    ArrayList<DesktopBlock> byOrder = new ArrayList<DesktopBlock>();
    if (flipped) {
      byOrder.addAll(getRightBlocks());
    }
    byOrder.addAll(getLeftBlocks());
    if (!flipped) {
      byOrder.addAll(getRightBlocks());
    }
    return byOrder;
  }
  public Set<DesktopBlock> getBlocksByIds(List<String> ids) {
    // Both sides are searched, and id-based equals makes blocks sharing an id collapse into one
    // entry.
    final Set<DesktopBlock> blocks = new HashSet<>();
    for (final DesktopBlock block : getBlocksOrdered(false)) {
      if (ids.contains(block.getId())) {
        blocks.add(block);
      }
    }
    return blocks;
  }
  public String getTaskId() {
    return taskId;
  }
  /**
   * getLeftOrRight and getRightOrLeft given the same flag always return opposite sides, so a
   * caller can pair them for two columns.
   */
  public ArrayList<DesktopBlock> getLeftOrRight(boolean flipped) {
    ArrayList<DesktopBlock> list = new ArrayList<DesktopBlock>();
    if (flipped) {
      list.addAll(getRightBlocks());
    } else {
      list.addAll(getLeftBlocks());
    }
    return list;
  }
  public String getLocale() {
    return locale;
  }
  public ArrayList<DesktopBlock> getRightOrLeft(boolean flipped) {
    ArrayList<DesktopBlock> list = new ArrayList<DesktopBlock>();
    if (flipped) {
      list.addAll(getLeftBlocks());
    } else {
      list.addAll(getRightBlocks());
    }
    return list;
  }
  @Override public int compareTo(Object another) {
    return this.compareRank((DesktopTask) another);
  }
  public String getLocation() {
    return location;
  }
  @Override public int describeContents() {
    return 0;
  }
  public List<DesktopBlock> getLeftBlocks() {
    return leftBlocks;
  }
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DesktopTask)) {
      return false;
    }

    DesktopTask other = (DesktopTask) obj;
    return other.getTaskId().equals(this.getTaskId());
  }
  public List<DesktopBlock> getRightBlocks() {
    return rightBlocks;
  }
  public String getQuery() {
    return query;
  }
  public boolean hasBothSides() {
    return leftBlocks.size() > 0 && rightBlocks.size() > 0;
  }
  @Override
  public int hashCode() {
    return taskId.hashCode();
  }
  public boolean isRecent() {
    // Two hours is 2 × 60 × 60 × 1000 = 7,200,000 ms; a negative age from a future acquire time
    // also counts as recent.
    return (getAgeMillis() < (2 * 60 * 60 * 1000));
  }
  @Override public void writeToParcel(Parcel dest, int flags) {
    // Field order here must match the Parcel constructor exactly.
    dest.writeLong(acquireTime.getMillis());
    dest.writeTypedList(leftBlocks);
    dest.writeTypedList(rightBlocks);
    dest.writeString(locale);
    dest.writeString(location);
    dest.writeLong(nonce);
    dest.writeString(query);
    dest.writeString(taskId);
    dest.writeString(tag);
  }
  public static final Parcelable.Creator<DesktopTask> CREATOR = new Parcelable.Creator<DesktopTask>() {
    @Override
    public DesktopTask createFromParcel(Parcel source) {
      return new DesktopTask(source);
    }

    @Override
    public DesktopTask[] newArray(int size) {
      return new DesktopTask[size];
    }
  };

  private DesktopTask(Parcel parcel) {
    acquireTime = new DateTime(parcel.readLong());
    // Blocks come back through DesktopBlock.CREATOR with their dupe labels and seen ids as
    // written, without relinking.
    parcel.readTypedList(leftBlocks, DesktopBlock.CREATOR);
    parcel.readTypedList(rightBlocks, DesktopBlock.CREATOR);
    locale = parcel.readString();
    location = parcel.readString();
    nonce = parcel.readLong();
    query = parcel.readString();
    taskId = parcel.readString();
    tag = parcel.readString();
  }

  public DesktopTask(DataSnapshot snapshot) {
    if (snapshot.hasChild("acquireTime")) {
      acquireTime = new DateTime((Long) snapshot.child("acquireTime").getValue());
    }
    if (snapshot.hasChild("locale")) {
      locale = (String) snapshot.child("locale").getValue();
    }
    if (snapshot.hasChild("location")) {
      location = (String) snapshot.child("location").getValue();
    }
    if (snapshot.hasChild("nonce")) {
      nonce = (Long) snapshot.child("nonce").getValue();
    }
    if (snapshot.hasChild("query")) {
      // Trimmed, so a whitespace-only query becomes empty and the adapter then drops the header
      // row.
      query = ((String) snapshot.child("query").getValue()).trim();
    }
    if (snapshot.hasChild("taskId")) {
      taskId = (String) snapshot.child("taskId").getValue();
    }

    // Blocks are read in child order; a missing node leaves that side empty.
    final DataSnapshot left = snapshot.child("blocks/left");
    if (left.exists()) {
      for (final DataSnapshot block : left.getChildren()) {
        leftBlocks.add(new DesktopBlock(block));
      }
    }
    final DataSnapshot right = snapshot.child("blocks/right");
    if (right.exists()) {
      for (final DataSnapshot block : right.getChildren()) {
        rightBlocks.add(new DesktopBlock(block));
      }
    }

    // Runs only after both sides are filled, since it compares each block against blocks on both
    // sides.
    linkDuplicates();
  }

  // Marks blocks that share URL and type with another block on either side as duplicates.
  private void linkDuplicates() {
    // Each block is compared with every block, itself included; isSameResultAs rejects equal ids,
    // so a block never becomes its own dupe. Example: left L1 and right R1 with the same URL and
    // type get "Dupe " plus R1's label and "Dupe " plus L1's label.
    for (DesktopBlock left : leftBlocks) {
      for (DesktopBlock leftDupe : leftBlocks) {
        if (leftDupe.isSameResultAs(left)) {
          left.addDupe(leftDupe);
        }
      }
      for (DesktopBlock rightDupe : rightBlocks) {
        if (rightDupe.isSameResultAs(left)) {
          left.addDupe(rightDupe);
        }
      }
    }
    for (DesktopBlock right : rightBlocks) {
      for (DesktopBlock rightDupe : rightBlocks) {
        if (rightDupe.isSameResultAs(right)) {
          right.addDupe(rightDupe);
        }
      }
      for (DesktopBlock leftDupe : leftBlocks) {
        if (leftDupe.isSameResultAs(right)) {
          right.addDupe(leftDupe);
        }
      }
    }
  }
}
