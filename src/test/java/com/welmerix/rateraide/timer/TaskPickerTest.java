/*
 * Robolectric tests of TaskPicker opened from a running timer in MainActivity. setUp starts a
 * session, and open() presses the timer's SELECT face and builds the picker from the intent
 * MainActivity started for a result. close() presses a menu item and hands the picker's result
 * intent back to MainActivity through the request field, so close() must follow the open() that
 * made its picker. The tests then check the timer's task info, its countdown and the stored
 * per-type totals.
 */
package com.welmerix.rateraide.timer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welmerix.rateraide.MainActivity;
import com.welmerix.rateraide.R;
import com.welmerix.rateraide.TestSupport;
import com.welmerix.rateraide.TimerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskPickerTest {
    MainActivity main;
    Intent request;

    @Before
    public void setUp() throws Exception {
        main = TimerTest.launch().get();
        main.findViewById(R.id.start_button).performClick();
        // The started session's save lands now, not in the middle of a test's steps.
        TimerTest.awaitSaves();
    }

    @After
    public void tearDown() throws Exception {
        TimerTest.finish();
    }

    TaskPicker open() {
        TimerTest.face(main, "SELECT");
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker is given the timer's current type as typeStr.
        assertEquals(main.getTaskInfo(), request.getStringExtra("typeStr"));
        TaskPicker picker = Robolectric.buildActivity(TaskPicker.class, request).setup().get();
        TestSupport.idle();
        return picker;
    }

    static void pick(TaskPicker picker, int listId, String item) {
        ListView list = (ListView) picker.findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched by equals against the adapter's values, so the text must be exact;
            // an item that is not found fails the test.
            if (item.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(item + " is not listed");
    }

    void close(TaskPicker picker, int menuId) {
        shadowOf(picker).clickMenuItem(menuId);
        assertTrue(picker.isFinishing());
        // The result code is always RESULT_CANCELED here. What the timer gets is the result
        // intent's typeStr, and the intent is null when the picker set no result.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(picker).getResultIntent());
    }

    boolean canSet(TaskPicker picker) {
        // Set is enabled only while the picked type differs from the one the picker opened on, as
        // the last test checks.
        return shadowOf(picker).getOptionsMenu().findItem(R.id.set_task_type).isEnabled();
    }

    @Test
    public void pickingAnotherTypeChangesTheCountdown() throws Exception {
        TaskPicker picker = open();
        pick(picker, R.id.name_list, "Google Now");
        pick(picker, R.id.time_list, "180");
        close(picker, R.id.set_task_type);
        assertEquals("Google Now,180", shadowOf(picker).getResultIntent().getStringExtra("typeStr"));
        // The new type takes effect between 400 and 500 ms after the result. At 400 ms the
        // countdown still shows the old 540 seconds as 9:00, and at 500 ms it shows 180 seconds as
        // 3:00.
        TimerTest.advance(400);
        assertEquals("9:00", TimerTest.tab(main, R.id.countdown));
        TimerTest.advance(100);
        assertEquals("3:00", TimerTest.tab(main, R.id.countdown));

        TimerTest.advance(1000);
        TimerTest.face(main, "SUBMIT");
        String types = "sessions/u1/" + main.getActiveSession().getSessionId() + "/types/";
        // Submitting one task files it under the new key as [1 task, 180000 ms allotted, 1000 ms],
        // the last being the 1000 ms advanced after the switch. The old type gets no entry because
        // no task was submitted under it.
        assertEquals(Arrays.asList(1L, 180000L, 1000L), TestSupport.await(types + "Google Now,180"));
        assertNull(TestSupport.read(types + "EXP Mobile,540"));
    }

    @Test
    public void anAddedTypeIsPickedAndReturned() {
        TaskPicker picker = open();
        shadowOf(picker).clickMenuItem(R.id.action_add_task);
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.task_type)).setText("sxs maps");
        ((EditText) dialog.findViewById(R.id.task_aet)).setText("4:30");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The added type is picked right away, so Set is enabled once the dialog's delayed work
        // has run.
        TimerTest.advance(500);
        assertTrue(canSet(picker));
        close(picker, R.id.set_task_type);
        // 4:30 is read as 270 seconds, and the name is recased as in the add-dialog test.
        assertEquals("SXS Maps,270", shadowOf(picker).getResultIntent().getStringExtra("typeStr"));
        TimerTest.advance(500);
        assertEquals("SXS Maps,270", main.getTaskInfo());
        assertEquals("4:29", TimerTest.tab(main, R.id.countdown));

        picker = open();
        // When reopened, the picker shows the added name third from the top of its name list.
        assertEquals("SXS Maps", ((ListView) picker.findViewById(R.id.name_list)).getItemAtPosition(2));
    }

    @Test
    public void setIsOfferedOnlyForAChangedTypeAndUpOrCloseKeepTheTimersType() {
        TaskPicker picker = open();
        // Nothing is picked yet, so Set starts disabled.
        assertFalse(canSet(picker));
        pick(picker, R.id.name_list, "Google Now");
        ((Spinner) picker.findViewById(R.id.device_spinner)).setSelection(3);
        TestSupport.idle();
        // A new name plus a device choice enables Set; Up then drops those picks and disables it
        // again.
        assertTrue(canSet(picker));
        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertFalse(canSet(picker));
        pick(picker, R.id.time_list, "180");
        // Closing with Finish returns no intent, so the timer keeps its type and its full 9:00
        // countdown even though 180 was picked.
        close(picker, R.id.action_finish);
        assertNull(shadowOf(picker).getResultIntent());
        TimerTest.advance(500);
        assertEquals("EXP Mobile,540", main.getTaskInfo());
        assertEquals("9:00", TimerTest.tab(main, R.id.countdown));

        picker = open();
        pick(picker, R.id.name_list, "Google Now");
        ((Spinner) picker.findViewById(R.id.device_spinner)).setSelection(3);
        TestSupport.idle();
        close(picker, R.id.set_task_type);
        TimerTest.advance(500);
        // The name changes, the 540 seconds are kept and the device choice adds the third field.
        assertEquals("Google Now,540,8", main.getTaskInfo());

        TaskPicker plain = Robolectric.buildActivity(TaskPicker.class, new Intent(main, TaskPicker.class)).setup().get();
        TestSupport.idle();
        assertFalse("a start without extras opens on the default type", canSet(plain));
    }
}
