package com.welmerix.rateraide.querybar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welmerix.rateraide.R;
import com.welmerix.rateraide.util.AppPrefs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*** Builds and manages interactions with the query highlight bar. ***/
public class QueryBarView implements View.OnClickListener, View.OnLongClickListener {
  /**
   * Palette handed out in order as terms get highlighted.
   */
  private final List<Integer> colors = new ArrayList<>();
  public QueryBarListener listener;
  private BarState state;
  private Context context;
  private LayoutInflater inflater;
  private LinearLayout buttonRow;
  private LinearLayout trackLayout;
  private String script;

  private QueryBarView(Context context) {
    this.context = context;
  }

  public QueryBarView(Context context, LinearLayout bar, String colorList) {
    this(context);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    buttonRow = (LinearLayout) bar.findViewById(R.id.querybar_buttons);
    trackLayout = (LinearLayout) bar.findViewById(R.id.querybar_track);

    ImageButton addButton = (ImageButton) bar.findViewById(R.id.querybar_add_button);
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (null != listener) listener.onTermEdited(-1, "");
      }
    });

    ImageButton hideButton = (ImageButton) bar.findViewById(R.id.querybar_hide_button);
    hideButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        toggleTrack();
      }
    });

    // Read in the highlighter javascript.
    try {
      InputStream in = context.getAssets().open("hilite.js");
      // Sizes the buffer from available() and does a single read, which assumes the whole asset is
      // ready at once.
      byte[] buffer = new byte[in.available()];
      in.read(buffer);
      in.close();
      script = new String(buffer, "UTF-8");
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Has to run before any toggle, since toggleColors divides by the palette size.
    loadColors(colorList);
    if (loadTrackShown()) trackLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Returns an RGB color, without alpha, in hex format.
   *
   * @param color A native integer-based color.
   * @return A hex-format color string.
   */
  private String toHex(int color) {
    // Masks off alpha so the output is always six hex digits. Example: 0xFF336699 gives "#336699".
    return String.format("#%06X", (0xffffff & color));
  }

  /**
   * Parses a string representing a JSON array of colors into a list of integers.
   */
  private List<Integer> parseColors(String s) {
    List<Integer> colors;
    try {
      colors = new ArrayList<>();
      JSONArray colorsJson = new JSONArray(s);
      for (int i = 0; i < colorsJson.length(); i++) {
        colors.add(Color.parseColor(colorsJson.getString(i)));
      }
    } catch (JSONException e) {
      e.printStackTrace();
      // Any bad entry throws away the whole list, and null tells the caller to use the fallback.
      colors = null;
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      colors = null;
    }
    return colors;
  }

  /*** Highlights query terms or removes the highlight with each tap. ***/
  private void toggleColors(List<Integer> indices) {
    for (Integer i: indices) {
      final BarItem item = state.getItem(i);
      if (0 == item.getHighlightColor()) {
        // The next color comes from the current highlighted count, wrapped around the palette.
        // Example: 5 highlighted with 4 colors picks index 1.
        int colorIndex = state.countHighlighted();
        if (colorIndex >= colors.size()) {
          colorIndex = colorIndex % colors.size();
        }
        int color = colors.get(colorIndex);
        item.setHighlightColor(color);
      } else {
        item.setHighlightColor(0);
      }
    }
    refreshButtons();
  }

  /*** Forces the track open or closed. ***/
  private void setTrackShown(boolean show) {
    // Does nothing when already in the requested state, so no animation replays and no preference
    // is written again.
    if (!show && isTrackShown()) {
      Animation hideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
      trackLayout.startAnimation(hideAnimation);
      trackLayout.setVisibility(View.GONE);
      saveTrackShown(false);
    } else if (show && !isTrackShown()) {
      Animation showAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
      trackLayout.startAnimation(showAnimation);
      trackLayout.setVisibility(View.VISIBLE);
      saveTrackShown(true);
    }
  }

  /*** Stores the current track shown state to prefs. ***/
  private void saveTrackShown(boolean shown) {
    SharedPreferences prefs =
        context.getSharedPreferences(AppPrefs.optionsPrefsName, Context.MODE_PRIVATE);
    prefs.edit().putBoolean("querybar-shown", shown).apply();
  }

  /*** Loads the track shown state from prefs. ***/
  private boolean loadTrackShown() {
    SharedPreferences prefs =
        context.getSharedPreferences(AppPrefs.optionsPrefsName, Context.MODE_PRIVATE);
    return prefs.getBoolean("querybar-shown", false);
  }

  /*** Loads the chosen highlight colors. ***/
  private void loadColors(String colorList) {
    List<Integer> colors = parseColors(colorList);

    if (null == colors) {
      // Fallback palette; a null here would make addAll throw.
      colors = parseColors(AppPrefs.pendingToken);
    }

    this.colors.clear();
    this.colors.addAll(colors);
  }

  /*** Updates the colors and IDs of track buttons. ***/
  private void refreshButtons() {
    for (int i = 0; i < buttonRow.getChildCount(); i++) {
      // A tag is an index into state, so buttons and state must be rebuilt together.
      int termTag = (Integer) buttonRow.getChildAt(i).getTag();
      BarItem item = state.getItem(termTag);
      ((BarButton) buttonRow.getChildAt(i))
          .setColors(item.getHighlightColor(), item.getTextColor());
    }
  }

  /*** Builds a json result for the web view highlighter. ***/
  private String buildHighlightJson() {
    JSONArray jsonArray = new JSONArray();
    for (BarItem item : state.getHighlighted()) {
      try {
        JSONObject json = new JSONObject();
        json.put("term", item.term);
        json.put("color", toHex(item.getHighlightColor()));
        json.put("textColor", toHex(item.getTextColor()));
        jsonArray.put(json);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return jsonArray.toString();
  }

  /**
   * Runs the highlighter script on the web view.
   *
   * @param webView The web view in which to search for items to highlight.
   */
  public void highlightWebView(WebView webView) {
    if (null == webView) return;
    final String json = buildHighlightJson();

    // Quote the json so terms containing quotes can't break out of the string literal.
    final String hilites = "var hilites=" + JSONObject.quote(json) + ";";
    webView.loadUrl("javascript:" + hilites + script);
  }

  /**
   * Clears all terms and loads the specified terms into the query bar instead.
   */
  public void setState(BarState state) {
    // Old buttons are detached and discarded, and one is rebuilt per item with its list index as
    // its tag.
    this.state = state;

    for (int i = 0; i < buttonRow.getChildCount(); i++) {
      buttonRow.getChildAt(i).setOnClickListener(null);
    }

    buttonRow.removeAllViews();

    if (0 < state.size()) {
      List<BarItem> items = state.getAllItems();
      for (int i = 0; i < items.size(); i++) {
        BarItem item = items.get(i);

        BarButton button =
            (BarButton) inflater.inflate(R.layout.querybar_button, buttonRow, false);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);
        button.setTag(i);
        button.setText(item.term);
        buttonRow.addView(button);
      }
    }
    refreshButtons();
  }

  /*** Saves the user's selected change to a term. ***/
  public void saveTerm(Integer index, String term) {
    // -1 stands for "add a new term", the same sentinel the add button and dialog use.
    if (-1 == index) {
      // A new term, add it.
      List<Integer> indices = this.state.addTerms(term);
      setState(this.state);
      // Toggles only the new items, which start unhighlighted, so each gets the next palette
      // color.
      toggleColors(indices);
    } else {
      List<Integer> tagIds = this.state.replaceTerm(term, index);
      // Rebuilds buttons before toggling so the tags match the shifted indices.
      setState(this.state);
      if (null != tagIds && tagIds.size() > 0) {
        toggleColors(tagIds);
      }
    }
  }

  public boolean isTrackShown() {
    return trackLayout.getVisibility() == View.VISIBLE;
  }

  public void toggleTrack() {
    if (View.GONE == trackLayout.getVisibility()) {
      setTrackShown(true);
    } else {
      setTrackShown(false);
    }
  }

  public BarState getState() {
    return this.state;
  }

  @Override
  public void onClick(View view) {
    int index = (Integer) view.getTag();
    List<Integer> indices = new ArrayList<>();
    indices.add(index);
    toggleColors(indices);
    if (null != listener) listener.onTagTapped(index);
  }

  @Override
  public boolean onLongClick(View view) {
    if (null != listener) {
      Button button = (Button) view;
      listener.onTermEdited((Integer) button.getTag(), (String) button.getText());
    }
    // The long click is consumed, so no click follows on release.
    return true;
  }

  public interface QueryBarListener {
    void onTermEdited(Integer index, String term);
    void onTagTapped(Integer index);
  }
}
