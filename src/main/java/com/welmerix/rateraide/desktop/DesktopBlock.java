/*
 * Holds one result block read from a Firebase DataSnapshot or a Parcel: an id, labels, title, type
 * and a URL list of which only the first entry is used. Equality and hashing rest on the id alone.
 * Duplicate marking is driven from outside, where the owning task calls isSameResultAs on pairs
 * and then addDupe, which grows a readable dupe label and records the ids already counted.
 * getCleanUrl and getDecodedUrl turn the stored URL into the form that is opened and the form that
 * is shown.
 */
package com.welmerix.rateraide.desktop;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.welmerix.rateraide.util.DisplayUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class DesktopBlock implements Parcelable, Comparable {

  /**
   * Every field defaults to an empty value, so getters never return null for fields a snapshot
   * lacks.
   */
  protected String id = "";
  protected String label = "";
  protected String dupeLabel = "";
  protected String title = "";
  protected List<String> urls = new ArrayList<>();
  protected List<String> seenIds = new ArrayList<>();
  protected String type = "";

  public DesktopBlock() {
  }

  private DesktopBlock(Parcel parcel) {
    // Read order must mirror writeToParcel exactly; changing one without the other scrambles the
    // fields.
    parcel.readStringList(seenIds);
    parcel.readStringList(urls);
    id = parcel.readString();
    dupeLabel = parcel.readString();
    label = parcel.readString();
    title = parcel.readString();
    type = parcel.readString();
  }

  public DesktopBlock(DataSnapshot snapshot) {
    if (snapshot.hasChild("id")) {
      id = (String) snapshot.child("id").getValue();
    }
    if (snapshot.hasChild("label")) {
      label = (String) snapshot.child("label").getValue();
    }
    if (snapshot.hasChild("title")) {
      title = (String) snapshot.child("title").getValue();
    }
    if (snapshot.hasChild("type")) {
      type = (String) snapshot.child("type").getValue();
    }
    if (snapshot.hasChild("url")) {
      // Only a single url child is read, so urls holds at most one entry here.
      urls.add((String) snapshot.child("url").getValue());
    }
  }

  /**
   * Every block ranks equal, so compareTo gives 0 for any pair.
   */
  public int compareRank(DesktopBlock o) {
    return 0;
  }

  public String getId() {
    return id;
  }
  public List<String> getSeenIds() {
    return seenIds;
  }
  public boolean isSameResultAs(DesktopBlock other) {
    // True only for a different block (distinct id) with the same first URL and type; the id test
    // keeps a block from matching itself.
    return !this.getId().equals(other.getId())
        && this.getUrl().equals(other.getUrl())
        && this.getType().equals(other.getType());
  }
  public String getDupeLabel() {
    return dupeLabel;
  }
  public void addDupe(DesktopBlock other) {
    String otherId = other.getId();
    // Example: adding blocks labelled B then C gives "Dupe B" then "Dupe B, C"; adding B again, or
    // this block itself, changes nothing.
    if (!seenIds.contains(otherId) && !otherId.equals(this.getId())) {
      String label = dupeLabel.isEmpty() ? "Dupe " : dupeLabel + ", ";
      label += other.getLabel();
      dupeLabel = label;
      seenIds.add(otherId);
    }
  }

  @Override public int compareTo(Object another) {
    return this.compareRank((DesktopBlock) another);
  }

  public String getUrl() {
    return urls.isEmpty() ? "" : urls.get(0);
  }

  @Override public int describeContents() {
    return 0;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DesktopBlock)) {
      return false;
    }

    DesktopBlock other = (DesktopBlock) obj;
    return other.getId().equals(this.getId());
  }

  public String getCleanUrl() {
    String url = getUrl();

    // Strip redirect prefix.
    if (url.startsWith("https://www.google.com/evaluation/url?q=")) {
      url = url.substring("https://www.google.com/evaluation/url?q=".length());
    } else if (url.startsWith("https://www.raterhub.com/evaluation/url?q=")) {
      url = url.substring("https://www.raterhub.com/evaluation/url?q=".length());
    }

    return url;
  }
  
  public String getDecodedUrl() {
    // With no URL this is empty; otherwise the redirect prefix is removed and the result passed
    // through DisplayUtils.stripUrlPrefix before decoding.
    String url = urls.isEmpty() ? "" : DisplayUtils.stripUrlPrefix(getCleanUrl());
    
    try {
      // Turns percent escapes and plus signs into characters, e.g. "a%20b+c" becomes "a b c"; if
      // decoding throws, the undecoded string is kept.
      url = URLDecoder.decode(url, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }

    return url;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public int hashCode() {
    // Matches equals, which compares only ids.
    return id.hashCode();
  }

  public String getType() {
    return type;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeStringList(seenIds);
    dest.writeStringList(urls);
    dest.writeString(id);
    dest.writeString(dupeLabel);
    dest.writeString(label);
    dest.writeString(title);
    dest.writeString(type);
  }

  public static final Parcelable.Creator<DesktopBlock> CREATOR = new Parcelable.Creator<DesktopBlock>() {
    @Override public DesktopBlock createFromParcel(Parcel source) {
      return new DesktopBlock(source);
    }

    @Override public DesktopBlock[] newArray(int size) {
      return new DesktopBlock[size];
    }
  };
}
