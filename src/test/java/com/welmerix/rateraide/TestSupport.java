package com.welmerix.rateraide;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.shadows.ShadowLooper;

/**
 * Shared steps of the tests: a user signed in as the login service would, a subscription
 * written as the desktop sign-up would, and reads of the in-memory database.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * The subscription is written first, so the user is already subscribed at sign-in.
     */
    public static void signIn(String uid, boolean subscribed) {
        if (subscribed) {
            write("users/" + uid + "/subscriptions/desktop", true);
        }
        FirebaseAuth.getInstance().signInWithCustomToken("uid:" + uid);
        idle();
    }

    public static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        idle();
    }

    /** The value at path once the main looper has run what was posted to it. */
    public static Object read(String path) {
        return snapshot(path).getValue();
    }

    public static DataSnapshot snapshot(String path) {
        // An array, so the anonymous listener can hand back the snapshot. It stays null if the
        // read is cancelled.
        final DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener is called on the main looper, so it has run only after this idle.
        idle();
        return result[0];
    }

    /** Waits, up to five seconds, for a background write (FirebaseActivity's AsyncTasks) to land. */
    public static Object await(String path) throws InterruptedException {
        Object value = read(path);
        // At most 50 reads, 100 ms apart (5 s). It gives up with null, and a value that is already
        // there returns at once.
        for (int i = 0; value == null && i < 50; i++) {
            Thread.sleep(100);
            value = read(path);
        }
        return value;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
