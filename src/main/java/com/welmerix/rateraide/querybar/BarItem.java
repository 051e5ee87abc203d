/*
 * One query-bar term with its highlight and text colours, which can be converted to and from JSON
 * and a Parcel. A highlight of 0 means the term is not highlighted, and setHighlightColor picks
 * black or white text from the highlight's brightness.
 */
package com.welmerix.rateraide.querybar;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class BarItem implements Parcelable {
  private int highlightColor = 0;
  private int textColor = Color.BLACK;
  public String term = "";

  public BarItem(String term) {
    this.term = term;
  }

  /**
   * Missing keys keep their defaults (0, black, empty term). A wrongly typed value is printed, and
   * the fields read before it are kept.
   */
  public BarItem(JSONObject json) {
    try {
      if (json.has("highlightColor")) highlightColor = json.getInt("highlightColor");
      if (json.has("textColor")) textColor = json.getInt("textColor");
      if (json.has("term")) term = json.getString("term");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads highlight, text colour and term in the same order that writeToParcel writes them, so
   * changing one requires changing the other.
   */
  private BarItem(Parcel source) {
    highlightColor = source.readInt();
    textColor = source.readInt();
    term = source.readString();
  }

  public int getHighlightColor() {
    return highlightColor;
  }

  public void setHighlightColor(int highlightColor) {
    this.highlightColor = highlightColor;
    if (0 == highlightColor) {
      textColor = Color.BLACK;
    } else {
      // Alpha is ignored; the channels come from the low 24 bits only.
      int b = highlightColor & 0xff, g = highlightColor >> 8 & 0xff, r = highlightColor >> 16 & 0xff;
      // Luma-weighted brightness; white text when 255 minus luma is at least 105. Example: pure
      // red gives luma 76, 255-76=179, so white.
      textColor = 0xff - (int) (0.299 * r + 0.587 * g + 0.114 * b) >= 0x69 ? Color.WHITE : Color.BLACK;
    }
  }

  public int getTextColor() {
    return textColor;
  }

  /**
   * Returns null if a put fails, so callers must allow a null result.
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("highlightColor", highlightColor);
      json.put("textColor", textColor);
      json.put("term", term);
    } catch (JSONException e) {
      e.printStackTrace();
      json = null;
    }
    return json;
  }

  /*** Parcelable ***/

  public int describeContents() {
    // Zero declares that the parcel holds no file descriptors.
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(highlightColor);
    dest.writeInt(textColor);
    dest.writeString(term);
  }

  public static final Parcelable.Creator<BarItem> CREATOR = new Creator<BarItem>() {
    @Override
    public BarItem createFromParcel(Parcel source) {
      return new BarItem(source);
    }

    @Override
    public BarItem[] newArray(int size) {
      return new BarItem[size];
    }
  };
}
