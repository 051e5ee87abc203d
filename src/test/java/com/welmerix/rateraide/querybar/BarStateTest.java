/*
 * Checks how BarState splits query text into terms and how QueryBarView colours the buttons made
 * for them. The colour list is a static on FirebaseActivity, so it is saved before each test and
 * restored after. The first test works on BarState alone; the second inflates the browser layout,
 * builds a bar over its track view, and reads the buttons and items back.
 */
package com.welmerix.rateraide.querybar;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.welmerix.rateraide.FirebaseActivity;
import com.welmerix.rateraide.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BarStateTest {

    private String colorList;

    @Before
    public void save() {
        colorList = FirebaseActivity.querybarColorList;
    }

    @After
    public void restore() {
        FirebaseActivity.querybarColorList = colorList;
    }

    static List<String> terms(BarState state) {
        List<String> out = new ArrayList<>();
        for (BarItem item : state.getAllItems()) {
            out.add(item.term);
        }
        return out;
    }

    @Test
    public void queryIsSplitIntoTerms() {
        // Surrounding quotes and the final full stop are dropped, yet "cat," keeps its inner
        // comma.
        assertEquals(Arrays.asList("cat,", "dog"), terms(new BarState("\"cat, dog.\"")));
        BarState state = new BarState("  red   fox ");
        // addTerms returns the indexes the new terms took, after the two existing ones; runs of
        // spaces make no empty terms, and "over?" loses its question mark.
        assertEquals(Arrays.asList(2, 3), state.addTerms("jumps over?"));
        // Replacing index 0 with two words puts both there and shifts the rest; a blank
        // replacement returns null and changes nothing.
        assertEquals(Arrays.asList(0, 1), state.replaceTerm("quick brown", 0));
        assertNull(state.replaceTerm(" ", 2));
        assertEquals(Arrays.asList("quick", "brown", "jumps", "over"), terms(state));
    }

    @Test
    public void termsTakeTheListsColoursInTurnWithReadableText() {
        // Terms take the two colours in turn, so the third term wraps back to yellow.
        FirebaseActivity.querybarColorList = "[\"#FFFF00\",\"#0000FF\"]";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View browser = LayoutInflater.from(activity).inflate(R.layout.activity_browser, null);
        QueryBarView bar = new QueryBarView(activity, (LinearLayout) browser.findViewById(R.id.querybar_track),
                FirebaseActivity.querybarColorList);
        bar.setState(new BarState(""));
        // With index -1 on an empty state, the three words become three buttons.
        bar.saveTerm(-1, "sun sea sand");
        LinearLayout buttons = (LinearLayout) browser.findViewById(R.id.querybar_buttons);
        assertEquals(3, buttons.getChildCount());
        assertEquals(Arrays.asList(Color.YELLOW, Color.BLUE, Color.YELLOW), colors(bar.getState()));
        // Text colour is picked for contrast: black on yellow, white on blue.
        assertEquals(Color.BLACK, ((BarButton) buttons.getChildAt(0)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((BarButton) buttons.getChildAt(1)).getCurrentTextColor());
        // Clicking a button sets only that item's highlight to 0.
        buttons.getChildAt(1).performClick();
        assertEquals(Arrays.asList(Color.YELLOW, 0, Color.YELLOW), colors(bar.getState()));

        BarItem item = new BarItem("orange");
        // The same contrast rule holds on a bare item: light orange gets black text, dark red gets
        // white.
        item.setHighlightColor(Color.parseColor("#FFA500"));
        assertEquals(Color.BLACK, item.getTextColor());
        item.setHighlightColor(Color.parseColor("#8B0000"));
        assertEquals(Color.WHITE, item.getTextColor());
    }

    static List<Integer> colors(BarState state) {
        List<Integer> out = new ArrayList<>();
        for (BarItem item : state.getAllItems()) {
            out.add(item.getHighlightColor());
        }
        return out;
    }
}
