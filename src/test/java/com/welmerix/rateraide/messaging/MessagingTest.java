/*
 * Tests push handling and device-token bookkeeping. Pushes are simulated by starting
 * FirebaseMessagingService with an intent carrying gcm.notification extras. A link push is
 * expected to start OpenUrlActivity, which views the url and finishes, while a title-and-body push
 * posts a notification and incomplete pushes do nothing. Token tests start
 * FirebaseInstanceIDService or call updateDeviceToken directly, then read devices/<uid>. They
 * check that one entry per device is kept, matched by the stored prior token or the new one, and
 * that signing out removes it.
 */
package com.welmerix.rateraide.messaging;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welmerix.rateraide.LoginActivity;
import com.welmerix.rateraide.R;
import com.welmerix.rateraide.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * Robolectric's application, used for started activities, notifications and default
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void push(Intent extras) {
        // create() then startCommand() runs the service's handling of the intent, and idle()
        // flushes the work it posts.
        Robolectric.buildService(FirebaseMessagingService.class, extras).create().startCommand(0, 1);
        TestSupport.idle();
    }

    private static Intent linkPush(String url) {
        Intent intent = new Intent().putExtra("gcm.notification.click_action", "OPEN_DESKTOP_LINK");
        // A null url gives a link push without a url extra, which the service must drop.
        return url == null ? intent : intent.putExtra("url", url);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> devices(String uid) {
        // Returns an empty map when the node is absent, so sizes can be checked after deletion.
        Map<String, Object> devices = (Map<String, Object>) TestSupport.read("devices/" + uid);
        return devices == null ? new HashMap<String, Object>() : devices;
    }

    @Test
    public void linkPushOpensUrlAndOtherPushNotifies() {
        push(linkPush("https://example.com/page?q=1"));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenUrlActivity.class.getName(), open.getComponent().getClassName());
        // Started from a service context, the activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        OpenUrlActivity activity = Robolectric.buildActivity(OpenUrlActivity.class, open).setup().get();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page?q=1", view.getDataString());
        assertTrue(activity.isFinishing());
        assertEquals(0, notifications().size());

        push(new Intent().putExtra("gcm.notification.title", "Task alert").putExtra("gcm.notification.body", "A task is waiting"));
        // 647915 is the notification id the service is expected to post under.
        Notification n = notifications().getNotification(647915);
        assertEquals("Task alert", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A task is waiting", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void incompletePushesAreDropped() {
        // Each push lacks something: a link push has no url, one has a title but no body, and one
        // has a body and url but no title or link action.
        push(linkPush(null));
        push(new Intent().putExtra("gcm.notification.title", "Title only"));
        push(new Intent().putExtra("gcm.notification.body", "Body only").putExtra("url", "https://example.com"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, notifications().size());
    }

    @Test
    public void tokenRefreshWritesThisDeviceAndSignOutRemovesIt() {
        TestSupport.signIn("u1", false);
        TestSupport.write("devices/u1/other/token", "other-device");
        // A false receive_desktop_links preference is expected to appear as receives-links false,
        // while receives-alerts stays true.
        prefs().edit().putBoolean("receive_desktop_links", false).commit();
        Robolectric.buildService(FirebaseInstanceIDService.class).create().startCommand(0, 1);
        TestSupport.idle();

        Map<String, Object> devices = devices("u1");
        // The other device's entry plus exactly one new entry for this device.
        assertEquals(2, devices.size());
        devices.remove("other");
        @SuppressWarnings("unchecked")
        Map<String, Object> mine = (Map<String, Object>) devices.values().iterator().next();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, mine.get("token"));
        assertEquals(true, mine.get("receives-alerts"));
        assertEquals(false, mine.get("receives-links"));
        // last-updated is in seconds and must be within 5 of now.
        assertEquals(((Number) mine.get("last-updated")).longValue(), System.currentTimeMillis() / 1000, 5);
        assertTrue(mine.containsKey("device-model") && mine.containsKey("device-version"));
        assertEquals(token, prefs().getString("device-token", null));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.idle();
        // Signing out through LoginActivity removes only this device's entry and the stored token.
        login.findViewById(R.id.login_button).performClick();
        TestSupport.idle();
        assertEquals(1, devices("u1").size());
        assertTrue(devices("u1").containsKey("other"));
        assertFalse(prefs().contains("device-token"));
    }

    @Test
    public void deviceEntryIsFoundByPriorOrNewTokenAndDuplicatesRemoved() {
        TestSupport.signIn("u1", false);
        prefs().edit().putString("device-token", "old").commit();
        TestSupport.write("devices/u1/a/token", "old");
        TestSupport.write("devices/u1/b/token", "other-device");
        TestSupport.write("devices/u1/c/token", "new");
        // Entry a matches the prior token and c the new one. a is kept and updated to "new", and c
        // is removed as a duplicate, leaving a and b.
        FirebaseInstanceIDService.updateDeviceToken("new", false, app);
        TestSupport.idle();
        Map<String, Object> devices = devices("u1");
        assertEquals(2, devices.size());
        assertEquals("new", ((Map<?, ?>) devices.get("a")).get("token"));
        assertEquals("other-device", ((Map<?, ?>) devices.get("b")).get("token"));
        assertEquals("new", prefs().getString("device-token", null));

        // No entry matches either token: a new one is added beside the others.
        prefs().edit().putString("device-token", "gone").commit();
        FirebaseInstanceIDService.updateDeviceToken("newer", false, app);
        TestSupport.idle();
        assertEquals(3, devices("u1").size());
    }

    @Test
    public void unchangedTokenIsWrittenOncePerLaunchThenOnlyWhenForced() {
        TestSupport.signIn("u1", false);
        // Resets the once-per-launch flag so the first unforced write below takes place.
        ReflectionHelpers.setStaticField(FirebaseInstanceIDService.class, "tokenUpdatedOnLaunch", false);
        prefs().edit().putString("device-token", "t").commit();
        FirebaseInstanceIDService.updateDeviceToken("t", false, app);
        TestSupport.idle();
        assertEquals(1, devices("u1").size());

        // With the entries deleted, an unforced call with the same token writes nothing, while a
        // forced call writes the entry back.
        TestSupport.write("devices/u1", null);
        FirebaseInstanceIDService.updateDeviceToken("t", false, app);
        TestSupport.idle();
        assertTrue(devices("u1").isEmpty());
        FirebaseInstanceIDService.updateDeviceToken("t", true, app);
        TestSupport.idle();
        assertEquals(1, devices("u1").size());
    }
}
