/*
 * Checks a fresh install with no signed-in user: main starts the sign-in screen and finishes, and
 * that screen, built from the started intent, shows its welcome message and sign-in label.
 */
package com.welmerix.rateraide;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallEndsOnSignInScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work queued on the main looper, so the hand-off has happened before the
        // started activity is read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(login.getString(R.string.login_welcome), ((TextView) login.findViewById(R.id.message_field)).getText().toString());
        assertEquals(login.getString(R.string.login_signin), ((Button) login.findViewById(R.id.login_button)).getText().toString());
    }
}
