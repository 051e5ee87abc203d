/*
 * Follows the settings path end to end under Robolectric. A subscribed user opens settings from
 * main's overflow menu, and preference rows are tapped by key. Each tap's effect is read back from
 * the service start and stop records or from the user's single device entry in the in-memory
 * database. Sign-out then travels as an activity result back to main, which on resume starts the
 * sign-in screen and finishes. After each step the looper is drained, so database callbacks land
 * before the next assertion.
 */
package com.welmerix.rateraide;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welmerix.rateraide.services.ReloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsMenuOpensSettingsWhoseEntriesTakeEffect() {
        // Writing a subscription before sign-in keeps main on screen instead of handing off to
        // sign-in.
        TestSupport.signIn("u1", true);
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        TestSupport.idle();
        // Showing main registers one device under this user with desktop alerts on; the entry is
        // kept so its key can be compared later.
        Map<String, Object> entry = onlyDevice("u1");
        assertEquals(true, entry.get("receives-alerts"));

        main.findViewById(R.id.overflow_item).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow popup's click listener is invoked with the settings item, which is how a
        // choice from the shown menu reaches main.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_show_settings));
        // Settings is started for a result, and that result is what later carries the sign-out
        // back to main.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        mainController.pause();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        TestSupport.idle();
        // The first tap on the reloader row starts ReloaderService and the second tap stops it;
        // both are read from the application's shadow.
        tap(settings, "reloader_enabled");
        assertEquals(ReloaderService.class.getName(), shadowOf(settings.getApplication()).getNextStartedService().getComponent().getClassName());
        tap(settings, "reloader_enabled");
        assertEquals(ReloaderService.class.getName(), shadowOf(settings.getApplication()).getNextStoppedService().getComponent().getClassName());

        tap(settings, "receive_desktop_alerts");
        Map<String, Object> rewritten = onlyDevice("u1");
        // The key is unchanged and there is still one entry, so the toggle rewrites the existing
        // device entry rather than adding another.
        assertEquals(entry.get("key"), rewritten.get("key"));
        assertEquals(false, rewritten.get("receives-alerts"));
        assertEquals(true, rewritten.get("receives-links"));
        tap(settings, "receive_desktop_links");
        rewritten = onlyDevice("u1");
        assertEquals(false, rewritten.get("receives-links"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), rewritten.get("token"));

        tap(settings, "sign_out");
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Robolectric does not pass a finished activity's result to its caller, so the result is
        // delivered here before main resumes.
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        mainController.resume();
        TestSupport.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        TestSupport.idle();
        assertEquals(login.getString(R.string.login_welcome), ((TextView) login.findViewById(R.id.message_field)).getText().toString());
        assertEquals(login.getString(R.string.login_signin), ((TextView) login.findViewById(R.id.login_button)).getText().toString());
    }

    /** Taps the settings list row of the preference with this key. */
    private static void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // No row view is given; the list resolves the click from position and id, which
                // reaches the preference's handler.
                list.performItemClick(null, i, adapter.getItemId(i));
                // Draining after the click lets service starts and database writes land before the
                // caller asserts.
                TestSupport.idle();
                return;
            }
        }
        // An unknown key fails with its name instead of passing without a click.
        throw new AssertionError("no setting " + key);
    }

    /** This user's only device entry, with its key under "key". */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> onlyDevice(String uid) {
        Map<String, Object> devices = (Map<String, Object>) TestSupport.read("devices/" + uid);
        // Exactly one device is allowed, so a second registration for the same user fails here.
        assertEquals(1, devices.size());
        Map.Entry<String, Object> entry = devices.entrySet().iterator().next();
        // The entry is copied into a new map, so adding the key leaves the snapshot's own map
        // untouched.
        Map<String, Object> device = new java.util.HashMap<>((Map<String, Object>) entry.getValue());
        device.put("key", entry.getKey());
        return device;
    }
}
