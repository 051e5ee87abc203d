/*
 * Drives LoginActivity through sign-in redirects in Robolectric and checks the signed-in user, the
 * message and buttons, and any error dialog. The login service address is written to the default
 * preferences before each activity is built, pointing either at a started LoginService or at a
 * local HttpServer that answers every request with fixed JSON. awaitAnswer polls until a user is
 * signed in or a dialog appears, and stopServers shuts down both servers after each test.
 */
package com.welmerix.rateraide;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import loginservice.LoginService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginService service;
    private HttpServer server;

    /**
     * Runs after every test, failed ones included, so no server is left listening into the next
     * test.
     */
    @After
    public void stopServers() {
        if (service != null) {
            service.stop();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private void useLoginService() throws IOException {
        service = new LoginService();
        useLoginService(service.start());
    }

    private static void useLoginService(String baseUrl) {
        // commit writes synchronously, so the address is stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("login_service_url", baseUrl).commit();
    }

    private String serverAnswering(final String json) throws IOException {
        // Only one server is kept in the field, so an earlier one is stopped before it is
        // replaced.
        if (server != null) {
            server.stop(0);
        }
        // Port 0 lets the system pick a free port, which is read back for the returned address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The declared length is the UTF-8 byte count, which can differ from the string's
                // character count.
                byte[] body = json.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Intent redirect(String token) {
        // The token and token type travel in the URI fragment, as in a browser redirect back to
        // the app.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("db-YOUR_DROPBOX_APP_KEY://callback#access_token=" + token + "&token_type=bearer"));
    }

    /** The sign-in screen waits while the browser is open; the redirect comes back through onNewIntent. */
    private static LoginActivity redirectTo(Intent redirect) throws InterruptedException {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        TestSupport.idle();
        // Pausing, delivering the redirect as a new intent and resuming reproduces a return from
        // the browser to the screen already open.
        controller.pause().newIntent(redirect).resume();
        TestSupport.idle();
        awaitAnswer();
        return controller.get();
    }

    private static void awaitAnswer() throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds, and stops early once a user is
        // signed in or a dialog is showing; on timeout the test's own asserts report the failure.
        for (int i = 0; i < 50 && FirebaseAuth.getInstance().getCurrentUser() == null
                && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            TestSupport.idle();
        }
        TestSupport.idle();
    }

    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    @Test
    public void redirectSignsInThroughLoginServiceAndSignOutReturnsToSignIn() throws Exception {
        useLoginService();
        LoginActivity login = redirectTo(redirect("free1"));

        // The uid is the redirect token behind a fixed prefix: token "free1" gives
        // "dropbox-free1".
        assertEquals("dropbox-free1", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(login.getString(R.string.login_subscribe), text(login, R.id.message_field));
        assertEquals(View.VISIBLE, login.findViewById(R.id.signup_button).getVisibility());
        login.findViewById(R.id.signup_button).performClick();
        // The sign-up click records a numeric nonce under the user's events and starts no
        // activity.
        assertTrue(TestSupport.read("events/dropbox-free1/sign-up-on-desktop/nonce") instanceof Long);
        assertNull(shadowOf(login).getNextStartedActivity());

        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        assertEquals(login.getString(R.string.login_signout), text(login, R.id.login_button));
        login.findViewById(R.id.login_button).performClick();
        TestSupport.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(login.getString(R.string.login_welcome), text(login, R.id.message_field));
        assertEquals(login.getString(R.string.login_signin), text(login, R.id.login_button));
        assertEquals(View.GONE, login.findViewById(R.id.signup_button).getVisibility());
    }

    @Test
    public void aRedirectIsHandledOnceAndSigningOutStopsTheScreensListeners() throws Exception {
        useLoginService();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, redirect("free2")).setup();
        LoginActivity login = controller.get();
        awaitAnswer();
        assertEquals("dropbox-free2", FirebaseAuth.getInstance().getCurrentUser().getUid());
        // A pause and resume after sign-in must not replay the redirect from the launch intent.
        controller.pause().resume();
        TestSupport.idle();

        login.findViewById(R.id.login_button).performClick();
        TestSupport.idle();
        controller.pause();
        // Written while the screen is paused after sign-out; a value of 4321 in
        // FirebaseActivity.hourlyRate would mean a listener survived sign-out.
        TestSupport.write("users/dropbox-free2/prefs/hourly-rate", 4321L);
        TestSupport.idle();
        assertTrue("the signed-out screen no longer hears the prefs", FirebaseActivity.hourlyRate != 4321L);

        controller.resume();
        TestSupport.idle();
        assertEquals("the redirect is not sent again", login.getString(R.string.login_welcome), text(login, R.id.message_field));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void subscribedUserGoesOnToMainAfterDelay() throws Exception {
        useLoginService();
        // The desktop subscription flag exists before sign-in, so the screen shows the thanks
        // message instead of the subscribe offer.
        TestSupport.write("users/dropbox-paid1/subscriptions/desktop", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, redirect("paid1")).setup().get();
        awaitAnswer();

        assertEquals(login.getString(R.string.login_thanks), text(login, R.id.message_field));
        assertEquals(View.GONE, login.findViewById(R.id.login_button).getVisibility());
        // Nothing has started after 1400 ms of main-looper time, and MainActivity has started by
        // 1500 ms, so the hand-off delay falls in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(login).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void failedLoginShowsAuthenticationErrorAndSignInAgain() throws Exception {
        // The address of a server stopped right away points at a port nothing listens on, so the
        // request fails and no token arrives.
        String unreachable = serverAnswering("{}");
        server.stop(0);
        server = null;
        // Each case pairs the service's JSON body, or null for the unreachable address, with the
        // dialog message expected.
        String[][] cases = {
                {null, "No token received"},
                {"{\"token2\": \"not-a-custom-token\"}", "The custom token format is incorrect."},
        };
        for (String[] c : cases) {
            // Clearing old dialogs keeps awaitAnswer from stopping on the previous case's dialog
            // and makes the latest dialog this case's own.
            ShadowAlertDialog.reset();
            useLoginService(c[0] == null ? unreachable : serverAnswering(c[0]));
            LoginActivity login = redirectTo(redirect("tok"));
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(c[1], alert != null && alert.isShowing());
            assertEquals("Authentication Error", shadowOf(alert).getTitle().toString());
            assertEquals(c[1], shadowOf(alert).getMessage().toString());
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            // Only the unreachable case checks that the screen returns to the welcome message with
            // the sign-in button shown.
            if (c[0] == null) {
                assertEquals(login.getString(R.string.login_welcome), text(login, R.id.message_field));
                assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
            }
        }
    }
}
