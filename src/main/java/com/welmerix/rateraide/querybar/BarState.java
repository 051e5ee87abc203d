/*
 * Holds the ordered list of BarItems for the query bar and edits it by position. Text is split
 * into terms by parseTerms; addTerms appends them, and replaceTerm swaps one slot for zero or more
 * items. Both return the new indices so the caller can colour those items. The state persists
 * through JSON or a Parcel. getAllItems and getHighlighted return new lists, but the lists share
 * the same BarItem objects.
 */
package com.welmerix.rateraide.querybar;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarState implements Parcelable {
  private final List<BarItem> items = new ArrayList<>();

  private BarState(Parcel source) {
    // Fills the existing final list in place.
    source.readTypedList(items, BarItem.CREATOR);
  }

  public BarState(String term) {
    addTerms(term);
  }

  public BarState(JSONObject json) {
    try {
      // A missing items array, or a JSON error part way through, is printed and keeps the items
      // read so far.
      JSONArray itemsJson = json.getJSONArray("items");
      for (int i = 0; i < itemsJson.length(); i++) {
        JSONObject itemJson = (JSONObject) itemsJson.get(i);
        items.add(new BarItem(itemJson));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /*** Parses an input string for terms, returning them in a list. ***/
  private List<String> parseTerms(String term) {
    // Trims only the ends of the whole string, not each word. Example: the input "red, blue!" in
    // quotes loses its quotes and the "!", which leaves the two terms "red," and "blue". A leading
    // space or an empty input yields an empty token, which callers skip.
    term = term.replaceAll("^[,:'\"]+|[.,?!;:'\"]+$", "");
    List<String> terms = new ArrayList<>();
    for (String t: term.split("\\s+")) {
      terms.add(t.trim());
    }
    return terms;
  }

  /*** Returns a count of all highlighted items. ***/
  public int countHighlighted() {
    int highlighted = 0;
    for (BarItem item: getAllItems()) {
      highlighted = item.getHighlightColor() != 0 ? highlighted + 1 : highlighted;
    }
    return highlighted;
  }

  public BarItem getItem(int i) {
    return items.get(i);
  }

  /*** Adds terms from a string to the query bar. ***/
  public List<Integer> addTerms(String term) {
    // Indices are positions after the append. Example: with 2 items, the input "a b" returns [2,
    // 3].
    List<Integer> indices = new ArrayList<>();
    List<String> terms = parseTerms(term);

    for (int i = 0; i < terms.size(); i++) {
      String t = terms.get(i);
      if (!t.isEmpty()) {
        BarItem item = new BarItem(t);
        items.add(item);
        indices.add(items.size() - 1);
      }
    }
    return indices;
  }

  /*** Replaces a single term by index. ***/
  public List<Integer> replaceTerm(String term, Integer index) {
    List<BarItem> newItems = new ArrayList<>();
    List<String> terms = parseTerms(term);

    for (String t: terms) {
      if (!t.isEmpty()) {
        newItems.add(new BarItem(t));
      }
    }

    // Null, rather than an empty list, signals that the slot was only deleted, so callers must
    // check for null. The index must be in range, or the remove throws.
    List<Integer> indices = null;
    if (0 == newItems.size()) {
      // Calls intValue so that remove(int) runs, not remove(Object), which would search for an
      // equal element.
      this.items.remove(index.intValue());
    } else {
      this.items.remove(index.intValue());
      this.items.addAll(index, newItems);
      indices = new ArrayList<>();
      // Example: with items [x, y, z], replaceTerm("p q", 1) gives [x, p, q, z] and returns [1,
      // 2].
      for (int i = 0; i < newItems.size(); i++) {
        indices.add(index + i);
      }
    }

    return indices;
  }

  public int size() {
    return items.size();
  }

  public List<BarItem> getHighlighted() {
    List<BarItem> highlighted = new ArrayList<>();
    for (BarItem item: items) {
      if (item.getHighlightColor() != 0) {
        highlighted.add(item);
      }
    }
    return highlighted;
  }

  public List<BarItem> getAllItems() {
    List<BarItem> all = new ArrayList<>();
    // Copies the list so that callers can't add or remove entries, while the items themselves stay
    // shared.
    for (BarItem item: items) {
      all.add(item);
    }
    return all;
  }

  public JSONObject toJson() {
    JSONObject json = null;
    try {
      json = new JSONObject();
      JSONArray itemsJson = new JSONArray();

      for (BarItem item: items) {
        itemsJson.put(item.toJson());
      }

      json.put("items", itemsJson);
    } catch (JSONException e) {
      e.printStackTrace();
      json = null;
    }
    return json;
  }

  /*** Parcelable ***/

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    // Pairs with readTypedList in the private constructor.
    dest.writeTypedList(items);
  }

  public static final Parcelable.Creator<BarState> CREATOR = new Creator<BarState>() {
    @Override
    public BarState createFromParcel(Parcel source) {
      return new BarState(source);
    }

    @Override
    public BarState[] newArray(int size) {
      return new BarState[size];
    }
  };
}
