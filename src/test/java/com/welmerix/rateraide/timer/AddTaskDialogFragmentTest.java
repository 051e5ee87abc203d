/*
 * Robolectric test of the add-task dialog in TaskPicker. Each add() opens the dialog from the
 * menu, types a name and a time, confirms and lets 600 ms of queued work run. The test then reads
 * the types stored in the type preferences.
 */
package com.welmerix.rateraide.timer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.welmerix.rateraide.R;
import com.welmerix.rateraide.TestSupport;
import com.welmerix.rateraide.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddTaskDialogFragmentTest {

    @Test
    public void timeIsReadAsDecimalMinutesMinutesColonSecondsOrPlainNumber() {
        TestSupport.signIn("u1", true);
        // The picker opens on a type whose third field, 8, is appended to each added type's key.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskPicker.class).putExtra("typeStr", "EXP Mobile,540,8");
        TaskPicker picker = Robolectric.buildActivity(TaskPicker.class, intent).setup().get();

        // The stored keys below show how each time is read: 1.5 gives 90 seconds, 2:30 gives 150,
        // :30 gives 30, 20 stays 20 and 10 becomes 600. The names come back recased as SXS Maps,
        // RR, Alpha, Beta and Gamma.
        add(picker, "sxs maps", "1.5");
        add(picker, "rr", "2:30");
        add(picker, "alpha", ":30");
        add(picker, "beta", "20");
        add(picker, "gamma", "10");
        // A time of an hour or more is refused with this alert, and nothing is stored for delta.
        add(picker, "delta", "60:00");
        assertEquals("The AET must be less than one hour.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A time that is not a number adds nothing, since no epsilon key appears in the set below.
        add(picker, "epsilon", "soon");

        Set<String> stored = picker.getSharedPreferences(AppPrefs.typePrefsName, Context.MODE_PRIVATE).getStringSet("types", null);
        // The picker's three default types are always kept with the added ones.
        assertEquals(new HashSet<>(Arrays.asList("SXS Maps,90,8", "RR,150,8", "Alpha,30,8", "Beta,20,8", "Gamma,600,8",
                "EXP Mobile,540", "SxS Mobile,540", "Google Now,180")), stored);
    }

    private static void add(TaskPicker picker, String name, String time) {
        shadowOf(picker).clickMenuItem(R.id.action_add_task);
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.task_type)).setText(name);
        ((EditText) dialog.findViewById(R.id.task_aet)).setText(time);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling 600 ms lets the dialog's delayed work finish before the next add opens the menu
        // again.
        shadowOf(picker.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
