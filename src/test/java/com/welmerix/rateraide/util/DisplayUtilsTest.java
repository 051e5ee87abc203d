/*
 * Robolectric tests that pin DisplayUtils' duration and count formatting, and its parsing and
 * building of comma-separated type keys made of a name, seconds and an optional third number.
 */
package com.welmerix.rateraide.util;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {

    @Test
    public void durationsAndCounts() {
        assertEquals("9:00", DisplayUtils.formatDuration(540000));
        // 3725000 ms is 1 h 2 min 5 s, so hours are shown and the minutes are padded to two
        // digits; 5999 shows 0:05, dropping the part-second.
        assertEquals("1:02:05", DisplayUtils.formatDuration(3725000));
        assertEquals("-9:00", DisplayUtils.formatDuration(-540000));
        assertEquals("0:05", DisplayUtils.formatDuration(5999));
        // Rounded to the nearest minute, whatever units the format prints.
        assertEquals(DisplayUtils.formatDurationRounded(60000, false), DisplayUtils.formatDurationRounded(89999, false));
        assertEquals(DisplayUtils.formatDurationRounded(120000, false), DisplayUtils.formatDurationRounded(90000, false));
        assertNotEquals(DisplayUtils.formatDurationRounded(60000, false), DisplayUtils.formatDurationRounded(120000, false));
        assertTrue(DisplayUtils.formatCount(1234, "task").startsWith("1,234 task"));
        assertEquals("7", DisplayUtils.formatCount(7, null));
    }

    @Test
    public void typeStringsAndKeys() {
        assertEquals(540000, DisplayUtils.parseSecondsMillis("EXP Mobile,540,8"));
        // A key with no seconds field gives 0, and 540.5 keeps only the whole seconds.
        assertEquals(0, DisplayUtils.parseSecondsMillis("EXP Mobile"));
        assertEquals(540, DisplayUtils.parseSecondsField("EXP Mobile,540.5"));
        assertEquals("EXP Mobile", DisplayUtils.firstField("EXP Mobile,540,8"));
        assertEquals(8, DisplayUtils.parseThirdInt("EXP Mobile,540,8"));
        assertEquals(0, DisplayUtils.parseThirdInt("EXP Mobile,540"));
        // Milliseconds become whole seconds, so 90500 gives 90, and a third value of 0 leaves the
        // third field out.
        assertEquals("EXP Mobile,90,8", DisplayUtils.buildKey("EXP Mobile", 90500, 8));
        assertEquals("EXP Mobile,90", DisplayUtils.buildKey("EXP Mobile", 90000, 0));
        // The date key is the year and month, with the month not zero-padded.
        assertEquals("2024-3", DisplayUtils.formatDateKey(new DateTime(2024, 3, 6, 12, 0)));
    }
}
