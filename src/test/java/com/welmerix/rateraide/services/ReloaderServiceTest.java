/*
 * Drives ReloaderService under Robolectric against a local HTTP server that counts requests and
 * answers with a small HTML page. Each test points the evaluation URL at that server and restores
 * it afterwards. Checking is turned on through the default preferences and a first start command;
 * each alarm firing then goes through the receiver to a CHECK start command, and the tests wait
 * for the LastIndexLoad time written to the options preferences. They cover the ongoing
 * notification, its tap and its Stop action, and that a hub shown in the foreground takes the
 * check instead of an HTTP request.
 */
package com.welmerix.rateraide.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welmerix.rateraide.MainActivity;
import com.welmerix.rateraide.R;
import com.welmerix.rateraide.TestSupport;
import com.welmerix.rateraide.util.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReloaderServiceTest {
    /**
     * ongoing() looks up the service's notification by this id.
     */
    private static final int NOTIFICATION_ID = 295638;

    /**
     * Atomic because the server's handler runs on the server's own thread while the test thread
     * reads it.
     */
    private final AtomicInteger checks = new AtomicInteger();
    private HttpServer server;
    private String realEvaluationUrl;
    private Application app;
    private ServiceController<ReloaderService> controller;

    @Before
    public void startRaterSite() throws Exception {
        // A fresh process has no local receivers: drop the hubs that earlier tests left registered.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static instance null, the next LocalBroadcastManager.getInstance builds a new
        // manager with no receivers.
        instance.set(null, null);
        // Port 0 lets the system pick a free port, which the URL below reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Every request under / is counted, so the /evaluation/rater path reaches this
                // handler and checks equals the number of HTTP checks made.
                checks.incrementAndGet();
                byte[] body = "<html>rater home</html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        realEvaluationUrl = AppPrefs.evaluationUrl;
        AppPrefs.evaluationUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/evaluation/rater";
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopRaterSite() {
        AppPrefs.evaluationUrl = realEvaluationUrl;
        server.stop(0);
    }

    private Notification ongoing() {
        // Returns null once the notification is cancelled, which the stop test relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTIFICATION_ID);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The repeating alarm fires: ReloaderReceiver hands the service its start, which the service then runs. */
    private Intent fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exactly one repeating alarm must be scheduled before firing.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestSupport.idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("CHECK", start.getAction());
        // Start id 2 follows the first start, id 1, from turnCheckingOn; the stop command later
        // uses 3.
        controller.withIntent(start).startCommand(0, 2);
        return start;
    }

    private void awaitLastCheck() throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds, idling the main looper each time so
        // work posted to it runs.
        for (int i = 0; i < 50 && lastCheck() == 0; i++) {
            Thread.sleep(100);
            TestSupport.idle();
        }
    }

    private long lastCheck() {
        // 0 means no check has been recorded yet.
        return app.getSharedPreferences(AppPrefs.optionsPrefsName, 0).getLong("LastIndexLoad", 0);
    }

    private void turnCheckingOn() {
        // commit writes synchronously, so the preference is in place before the service is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reloader_enabled", true).commit();
        controller = Robolectric.buildService(ReloaderService.class).create().startCommand(0, 1);
    }

    @Test
    public void checkingShowsOngoingNotificationAndStopCheckingRemovesIt() throws Exception {
        turnCheckingOn();
        Notification n = ongoing();
        assertEquals("No rating tasks", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Last checked: never", text(n));
        // FLAG_ONGOING_EVENT marks the notification as ongoing, so the user cannot swipe it away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        fireAlarm();
        awaitLastCheck();
        assertEquals(1, checks.get());
        // The stored time must fall within the last minute, so it comes from the check just made.
        assertTrue(System.currentTimeMillis() - lastCheck() < 60000);
        assertTrue(text(ongoing()), text(ongoing()).matches("Last checked today at \\d{1,2}:\\d\\d [AP]M"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        TestSupport.signIn("u1", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        // Sending the content intent starts MainActivity; delivering that intent as a new one must
        // switch the pager to page 2, the hub.
        ongoing().contentIntent.send();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("the tap shows the hub", 2, pager.getCurrentItem());

        // Stop is the second action of the notification.
        Notification.Action stop = ongoing().actions[1];
        assertEquals("Stop Checking", stop.title.toString());
        stop.actionIntent.send();
        TestSupport.idle();
        // The stop action reaches the service as another start command, after which the
        // notification, the alarm and the enabled preference are all cleared and the service stops
        // itself.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertNull(ongoing());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("reloader_enabled", true));
        assertEquals(ReloaderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void shownHubTakesTheCheckInsteadOfHttp() throws Exception {
        TestSupport.signIn("u1", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        ((ViewPager) main.get().findViewById(R.id.viewpager)).setCurrentItem(2);
        TestSupport.idle();
        turnCheckingOn();

        fireAlarm();
        // No check is expected here, so there is nothing to poll for; a fixed wait gives an HTTP
        // request time to arrive if one were made.
        Thread.sleep(500);
        TestSupport.idle();
        assertEquals(0, checks.get());
        assertEquals(0, lastCheck());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Pausing MainActivity takes the hub out of the foreground, so the next alarm is checked
        // over HTTP.
        main.pause();
        fireAlarm();
        awaitLastCheck();
        assertEquals(1, checks.get());
        assertTrue(text(ongoing()).startsWith("Last checked today at "));
    }
}
