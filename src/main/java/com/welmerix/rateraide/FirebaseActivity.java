/*
 * Base activity that links the signed-in user to a realtime database tree by building per-user
 * references under events, users, sessions and tasks; every path helper yields null when no user
 * is signed in. onResume attaches listeners for preferences, the desktop task, sessions and,
 * optionally, send-to-device, and onPause removes them. An auth listener reacts to sign-in and
 * sign-out by updating the device token and starting or stopping the subscription check. Incoming
 * preference snapshots update public static fields and the local preferences store, and a change
 * to either offset reloads sessions. Session saves and deletes run on AsyncTasks, and subclasses
 * supply the period and receive results through overridable hooks.
 */
package com.welmerix.rateraide;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welmerix.rateraide.util.AppPrefs;
import com.welmerix.rateraide.util.DisplayUtils;
import com.welmerix.rateraide.desktop.DesktopBlock;
import com.welmerix.rateraide.desktop.DesktopTask;
import com.welmerix.rateraide.messaging.FirebaseInstanceIDService;
import com.welmerix.rateraide.model.Period;
import com.welmerix.rateraide.model.Session;
import com.welmerix.rateraide.model.wire.FirebaseSession;
import com.welmerix.rateraide.model.wire.SendToDesktopEvent;

import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

/**
 * Subclasses hook in by overriding getPeriod, onPeriod, onDesktopTask, onSubscribed and
 * isSendToDeviceEnabled; the versions here do nothing or return null or false.
 */
public class FirebaseActivity extends AppCompatActivity {
    /**
     * Nonce from the last send-to-device snapshot; 0 means none has been seen yet, so the next
     * snapshot is only recorded. It is reset in onResume and onSignedOut.
     */
    private long lastNonce = 0L;
    /**
     * Time in milliseconds at which the first nonce after a reset was recorded; later nonces do
     * not update it.
     */
    private long lastNonceTime = 0L;

    /**
     * Sets the static flag at once, then writes it to the user's mobile prefs node; when signed
     * out, only the in-memory value changes.
     */
    protected void setFlipDesktopSides(final boolean flip) {
        FirebaseActivity.flipDesktopSides = flip;
        final DatabaseReference prefsRef = this.mobilePrefsRef();
        if (prefsRef != null) {
            prefsRef.child("flip-desktop-sides").setValue(Boolean.valueOf(flip));
        }
    }

    /**
     * Opens an OAuth authorization page that requests a token response, shown in a custom tab.
     */
    protected void startDropboxAuth() {
        this.startActivity(DisplayUtils.customTabIntent("https://www.dropbox.com/1/oauth2/authorize?response_type=token&force_reapprove=true&client_id=YOUR_DROPBOX_APP_KEY&redirect_uri=db-YOUR_DROPBOX_APP_KEY://callback", false));
    }

    /**
     * Returns null here, so attachSessionsListener attaches nothing unless a subclass supplies a
     * period.
     */
    public Period getPeriod() {
        return null;
    }

    /**
     * Rebuilds the session query for the current period; prefsListener calls this when date-offset
     * or week-offset changes.
     */
    public void onSessionsChanged() {
        this.attachSessionsListener();
    }

    public void onDesktopTask(final DesktopTask desktopTask, final boolean taskChanged) {
    }

    public void onPeriod(final Period period) {
    }

    /**
     * Wraps the subclass hook so an exception thrown from it is printed and does not leave the
     * database callback.
     */
    private void applyPeriod(final Period period) {
        try {
            this.onPeriod(period);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites one fixed child per mode, so only the latest event for each mode is kept; nothing
     * is written when no user is signed in.
     */
    protected void sendToDesktop(final DesktopBlock desktopBlock, final DesktopTask desktopTask, final boolean live) {
        final DatabaseReference eventsRef = this.eventsRef();
        if (eventsRef != null) {
            final SendToDesktopEvent sendToDesktopEvent = new SendToDesktopEvent(desktopBlock, desktopTask);
            if (live) {
                eventsRef.child("send-to-desktop-live").setValue(sendToDesktopEvent);
            }
            else {
                eventsRef.child("send-to-desktop").setValue(sendToDesktopEvent);
            }
        }
    }

    /**
     * Converts the session on the calling thread, then writes it from an AsyncTask.
     */
    public void saveSession(final Session session) {
        new SessionAddTask(session).execute(new Void[0]);
    }

    /**
     * Uses the same conversion as saving, but removes the node keyed by the session id.
     */
    public void deleteSession(final Session session) {
        new SessionDeleteTask(session).execute(new Void[0]);
    }

    /**
     * Detaching first keeps at most one session listener registered. Sessions are ordered by their
     * start child and limited to the period's bounds in milliseconds, inclusive at both ends; for
     * example, bounds of 1000 and 5000 match sessions whose start is 1000 through 5000.
     */
    private void attachSessionsListener() {
        this.detachSessionsListener();
        final Period period = this.getPeriod();
        if (period != null) {
            final DatabaseReference sessionsRef = this.sessionsRef();
            if (sessionsRef != null) {
                final DateMidnight[] bounds = period.getBounds();
                final long start = bounds[0].getMillis();
                final long end = bounds[1].getMillis();
                // The listener is stored so detachSessionsListener can remove it from the same
                // reference.
                this.sessionsListener = sessionsRef.orderByChild("start").startAt(start).endAt(end).addValueEventListener(new ValueEventListener() {
                    public void onDataChange(final DataSnapshot snapshot) {
                        Log.i("RA", "Fetched " + snapshot.getChildrenCount() + " session(s)");
                        // Every change re-delivers the whole matching range, so loadFromSnapshot
                        // receives the complete set each time, not a delta.
                        period.loadFromSnapshot(snapshot);
                        FirebaseActivity.this.applyPeriod(period);
                    }

                    // Errors are ignored, so the period keeps whatever it last loaded.
                    public void onCancelled(final DatabaseError error) {
                    }
                });
            }
        }
    }

    /**
     * The field is cleared only after a removal; when no user is signed in the reference cannot be
     * built and the field keeps its value.
     */
    private void detachSessionsListener() {
        if (this.sessionsListener != null) {
            final DatabaseReference sessionsRef = this.sessionsRef();
            if (sessionsRef != null) {
                sessionsRef.removeEventListener(this.sessionsListener);
                this.sessionsListener = null;
            }
        }
    }

    /**
     * Reads the whole months node once and writes 1 under the key only when that key is absent; an
     * existing value is left as it is.
     */
    private void ensureMonthEntry(final String monthKey) {
        final DatabaseReference monthsRef = this.monthsRef();
        if (monthsRef != null) {
            monthsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(final DataSnapshot snapshot) {
                    if (!snapshot.child(monthKey).exists()) {
                        monthsRef.child(monthKey).setValue(1);
                    }
                }

                public void onCancelled(final DatabaseError error) {
                }
            });
        }
    }

    /**
     * This and the other path helpers return null when getUid is null, so callers check the result
     * or call them only while signed in.
     */
    private DatabaseReference eventsRef() {
        final String uid = this.getUid();
        DatabaseReference ref;
        if (uid != null) {
            ref = this.rootRef.child("events").child(uid);
        }
        else {
            ref = null;
        }
        return ref;
    }

    /**
     * Used on sign-out and on unsubscription; the zero transition suppresses the animation, and
     * finish removes this screen.
     */
    private void goToLogin() {
        final Intent intent = new Intent(this, LoginActivity.class);
        // Clears activities above the target, so Back does not return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.overridePendingTransition(0, 0);
        this.finish();
    }

    /**
     * Same stack clearing as goToLogin, but keeps the default transition.
     */
    protected void goToMain() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Teardown order: the subscription listener and those attached in onResume are removed while
     * the uid is still available to build their paths, and the device token is cleared before
     * signOut. After signOut, getUid returns null and these paths can no longer be built.
     */
    protected void logout() {
        // Inside this check a uid exists, so the path helpers below return non-null references.
        if (this.isSignedIn()) {
            this.onCancelEdit().removeEventListener(this.subscriptionListener);
            this.prefsRef().removeEventListener(this.prefsListener);
            this.prefsRef().child("mobile").removeEventListener(this.mobilePrefsListener);
            this.tasksRef().child("desktop").removeEventListener(this.desktopTaskListener);
            if (this.isSendToDeviceEnabled()) {
                this.eventsRef().child("send-to-device").removeEventListener(this.sendToDeviceListener);
            }
            this.detachSessionsListener();
            FirebaseInstanceIDService.updateDeviceToken(null, false, this);
            AppPrefs.clearAllPreferences(this);
            // Clears a second private preferences file named for stored credentials, in addition
            // to the app options cleared just above.
            this.getSharedPreferences("dropbox-credentials", MODE_PRIVATE).edit().clear().apply();
            // removeAllCookies exists from API 21 on, while older devices use the older
            // removeAllCookie call; the empty callback is required by the signature.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(final Boolean removed) {
                    }
                });
            }
            else {
                CookieManager.getInstance().removeAllCookie();
            }
            // If the auth listener is registered, signing out makes it clear the token and route
            // to login through onSignedOut.
            FirebaseAuth.getInstance().signOut();
        }
    }

    /**
     * Holds the per-user month keys written by ensureMonthEntry.
     */
    private DatabaseReference monthsRef() {
        final String uid = this.getUid();
        DatabaseReference ref;
        if (uid != null) {
            ref = this.rootRef.child("users").child(uid).child("months");
        }
        else {
            ref = null;
        }
        return ref;
    }

    /**
     * Returns the user's subscriptions node, which subscriptionListener watches, or null when
     * signed out.
     */
    private DatabaseReference onCancelEdit() {
        final String uid = this.getUid();
        DatabaseReference ref;
        if (uid != null) {
            ref = this.rootRef.child("users").child(uid).child("subscriptions");
        }
        else {
            ref = null;
        }
        return ref;
    }

    /**
     * Restores the static settings from local storage at creation, before any remote snapshot
     * arrives; only the five reads inside the try are covered by the type-mismatch recovery.
     */
    private void loadPreferences() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(AppPrefs.optionsPrefsName, MODE_PRIVATE);
        FirebaseActivity.flipDesktopSides = sharedPreferences.getBoolean("flip-desktop-sides", false);
        FirebaseActivity.querybarShown = sharedPreferences.getBoolean("querybar-shown", true);
        try {
            FirebaseActivity.dateOffset = sharedPreferences.getLong("date-offset", 0L);
            FirebaseActivity.hourlyRate = sharedPreferences.getLong("hourly-rate", AppPrefs.checkIntervalMs);
            FirebaseActivity.querybarColorList = sharedPreferences.getString("querybar-color-list", AppPrefs.pendingToken);
            FirebaseActivity.sessionTimingMode = sharedPreferences.getLong("session-timing-mode", 0L);
            FirebaseActivity.weekOffset = sharedPreferences.getLong("week-offset", 0L);
        }
        catch (ClassCastException ex) {
            ex.printStackTrace();
            final android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.remove("date-offset");
            edit.remove("hourly-rate");
            edit.remove("querybar-color-list");
            edit.remove("session-timing-mode");
            edit.remove("week-offset");
            edit.apply();
        }
    }

    /**
     * The prefs node is the parent of the mobile node used by mobilePrefsRef and the mobile
     * listener.
     */
    private DatabaseReference prefsRef() {
        final String uid = this.getUid();
        DatabaseReference ref;
        if (uid != null) {
            ref = this.rootRef.child("users").child(uid).child("prefs");
        }
        else {
            ref = null;
        }
        return ref;
    }

    /**
     * Checks the uid itself because prefsRef would return null and the child call would then fail.
     */
    private DatabaseReference mobilePrefsRef() {
        DatabaseReference ref;
        if (this.getUid() != null) {
            ref = this.prefsRef().child("mobile");
        }
        else {
            ref = null;
        }
        return ref;
    }

    /**
     * Sessions live under sessions/uid; the same node also holds the last-modified timestamp
     * written by the session tasks.
     */
    private DatabaseReference sessionsRef() {
        final String uid = this.getUid();
        DatabaseReference ref;
        if (uid != null) {
            ref = this.rootRef.child("sessions").child(uid);
        }
        else {
            ref = null;
        }
        return ref;
    }

    /**
     * Its desktop child is the node watched by desktopTaskListener.
     */
    private DatabaseReference tasksRef() {
        final String uid = this.getUid();
        DatabaseReference ref;
        if (uid != null) {
            ref = this.rootRef.child("tasks").child(uid);
        }
        else {
            ref = null;
        }
        return ref;
    }

    /**
     * Reads the current user on each call, so the result changes as soon as sign-in or sign-out
     * completes; every path helper depends on it.
     */
    protected String getUid() {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String uid;
        if (user != null) {
            uid = user.getUid();
        }
        else {
            uid = null;
        }
        return uid;
    }

    /**
     * Returns false, so the send-to-device listener is neither attached nor removed unless a
     * subclass overrides this.
     */
    protected boolean isSendToDeviceEnabled() {
        return false;
    }

    protected boolean isSignedIn() {
        return this.getUid() != null;
    }

    /**
     * Sets a flag inside the live send-to-desktop node; a later live send replaces the whole node,
     * this flag included.
     */
    protected void markDesktopLiveInactive() {
        final DatabaseReference eventsRef = this.eventsRef();
        if (eventsRef != null) {
            eventsRef.child("send-to-desktop-live/inactive").setValue(true);
        }
    }

    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Assigned before onResume can attach listeners, because every path helper builds on
        // rootRef.
        this.rootRef = FirebaseDatabase.getInstance().getReference();
        // On sign-in, the subscription check starts and the current instance-id token is
        // registered; on sign-out, the token is cleared and onSignedOut takes over.
        this.authListener = new FirebaseAuth.AuthStateListener() {
            public void onAuthStateChanged(final FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() != null) {
                    FirebaseActivity.this.onCancelEdit().addValueEventListener(FirebaseActivity.this.subscriptionListener);
                    FirebaseInstanceIDService.updateDeviceToken(FirebaseInstanceId.getInstance().getToken(), false, FirebaseActivity.this);
                }
                else {
                    FirebaseInstanceIDService.updateDeviceToken(null, false, FirebaseActivity.this);
                    FirebaseActivity.this.onSignedOut();
                }
            }
        };
        // Any value under subscriptions counts as subscribed; an absent node sends the user to
        // login.
        this.subscriptionListener = new ValueEventListener() {
            public void onDataChange(final DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    FirebaseActivity.this.onSubscribed();
                }
                else {
                    FirebaseActivity.this.onUnsubscribed();
                }
            }

            public void onCancelled(final DatabaseError error) {
            }
        };
        // Loaded last; the static fields then hold local values until prefsListener delivers
        // remote ones.
        this.loadPreferences();
    }

    /**
     * Mirrors onResume. The remote listeners are removed only while a uid exists, because their
     * references cannot be built otherwise, while the auth and session listeners are removed in
     * every case.
     */
    protected void onPause() {
        super.onPause();
        if (this.getUid() != null) {
            this.prefsRef().removeEventListener(this.prefsListener);
            this.prefsRef().child("mobile").removeEventListener(this.mobilePrefsListener);
            this.tasksRef().child("desktop").removeEventListener(this.desktopTaskListener);
            if (this.isSendToDeviceEnabled()) {
                this.eventsRef().child("send-to-device").removeEventListener(this.sendToDeviceListener);
            }
            // Attached by the auth listener, which runs again on the next resume.
            this.onCancelEdit().removeEventListener(this.subscriptionListener);
        }
        FirebaseAuth.getInstance().removeAuthStateListener(this.authListener);
        this.detachSessionsListener();
    }

    /**
     * Remote listeners attach only for a signed-in user, while the auth listener is always added
     * and adds the subscription listener on sign-in. Resetting lastNonce makes the first
     * send-to-device snapshot after a resume only a baseline.
     */
    protected void onResume() {
        super.onResume();
        if (this.getUid() != null) {
            this.prefsRef().addValueEventListener(this.prefsListener);
            this.prefsRef().child("mobile").addValueEventListener(this.mobilePrefsListener);
            this.tasksRef().child("desktop").addValueEventListener(this.desktopTaskListener);
            if (this.isSendToDeviceEnabled()) {
                this.eventsRef().child("send-to-device").addValueEventListener(this.sendToDeviceListener);
            }
            this.attachSessionsListener();
        }
        FirebaseAuth.getInstance().addAuthStateListener(this.authListener);
        this.lastNonce = 0L;
    }

    /**
     * Resetting lastNonce here makes the first send-to-device snapshot after the next sign-in a
     * baseline rather than a URL to open.
     */
    protected void onSignedOut() {
        this.lastNonce = 0L;
        this.goToLogin();
    }

    protected void onSubscribed() {
    }

    /**
     * Unless overridden, a user without a subscriptions node is sent back to login.
     */
    protected void onUnsubscribed() {
        this.goToLogin();
    }

    /**
     * taskChanged is true when the task id differs from the one stored last time. For example,
     * with "t1" stored, an incoming "t2" gives true and stores "t2", and a second "t2" then gives
     * false. A missing or non-recent task clears the stored id and reports null with true.
     */
    private final ValueEventListener desktopTaskListener = new ValueEventListener() {
        public void onDataChange(final DataSnapshot snapshot) {
            final SharedPreferences sharedPreferences = FirebaseActivity.this.getSharedPreferences(AppPrefs.optionsPrefsName, MODE_PRIVATE);
            if (snapshot.exists()) {
                final DesktopTask desktopTask = new DesktopTask(snapshot);
                if (desktopTask.isRecent()) {
                    FirebaseActivity.this.onDesktopTask(desktopTask, !sharedPreferences.getString("last-desktop-task-id", "").equals(desktopTask.getTaskId()));
                    sharedPreferences.edit().putString("last-desktop-task-id", desktopTask.getTaskId()).apply();
                    return;
                }
            }
            sharedPreferences.edit().remove("last-desktop-task-id").apply();
            FirebaseActivity.this.onDesktopTask(null, true);
        }

        public void onCancelled(final DatabaseError error) {
        }
    };

    /**
     * Only flip-desktop-sides is read from the mobile node, and the local store is written only
     * when it differs from the static value.
     */
    private final ValueEventListener mobilePrefsListener = new ValueEventListener() {
        public void onDataChange(final DataSnapshot snapshot) {
            if (snapshot.exists()) {
                final android.content.SharedPreferences.Editor edit = FirebaseActivity.this.getSharedPreferences(AppPrefs.optionsPrefsName, MODE_PRIVATE).edit();
                if (snapshot.hasChild("flip-desktop-sides")) {
                    final boolean booleanValue = (Boolean) snapshot.child("flip-desktop-sides").getValue();
                    if (booleanValue != FirebaseActivity.flipDesktopSides) {
                        FirebaseActivity.flipDesktopSides = booleanValue;
                        edit.putBoolean("flip-desktop-sides", FirebaseActivity.flipDesktopSides);
                    }
                }
                edit.apply();
            }
        }

        public void onCancelled(final DatabaseError error) {
        }
    };

    /**
     * reload is set only by changes to date-offset and week-offset, so only those re-query
     * sessions; hourly-rate and the timing mode just update their values.
     */
    private final ValueEventListener prefsListener = new ValueEventListener() {
        public void onDataChange(final DataSnapshot snapshot) {
            int reload = 0;
            if (snapshot.exists()) {
                final android.content.SharedPreferences.Editor edit = FirebaseActivity.this.getSharedPreferences(AppPrefs.optionsPrefsName, MODE_PRIVATE).edit();
                if (snapshot.hasChild("date-offset")) {
                    final Long offset = (Long) snapshot.child("date-offset").getValue();
                    // The Long is unboxed to compare with the static long, so this compares
                    // values, not references.
                    if (offset != FirebaseActivity.dateOffset) {
                        FirebaseActivity.dateOffset = offset;
                        edit.putLong("date-offset", FirebaseActivity.dateOffset);
                        reload = 1;
                    }
                }
                if (snapshot.hasChild("hourly-rate")) {
                    final Long rate = (Long) snapshot.child("hourly-rate").getValue();
                    if (rate != FirebaseActivity.hourlyRate) {
                        FirebaseActivity.hourlyRate = rate;
                        edit.putLong("hourly-rate", FirebaseActivity.hourlyRate);
                    }
                }
                if (snapshot.hasChild("querybar-color-list")) {
                    // Elements are cast to String and joined into a JSON-style string; for
                    // example, a list of red and blue becomes ["red","blue"]. Unlike the other
                    // keys, it is rewritten on every snapshot, whether or not it changed.
                    final List list = (List) snapshot.child("querybar-color-list").getValue();
                    final StringBuilder builder = new StringBuilder().append("[");
                    for (int i = 0; i < list.size(); ++i) {
                        if (i > 0) {
                            builder.append(",");
                        }
                        builder.append("\"").append((String)list.get(i)).append("\"");
                    }
                    FirebaseActivity.querybarColorList = builder.append("]").toString();
                    edit.putString("querybar-color-list", FirebaseActivity.querybarColorList);
                }
                if (snapshot.hasChild("session-timing-mode")) {
                    final Long mode = (Long) snapshot.child("session-timing-mode").getValue();
                    if (mode != FirebaseActivity.sessionTimingMode) {
                        FirebaseActivity.sessionTimingMode = mode;
                        edit.putLong("session-timing-mode", FirebaseActivity.sessionTimingMode);
                    }
                }
                if (snapshot.hasChild("week-offset")) {
                    final Long weeks = (Long) snapshot.child("week-offset").getValue();
                    if (weeks != FirebaseActivity.weekOffset) {
                        FirebaseActivity.weekOffset = weeks;
                        edit.putLong("week-offset", FirebaseActivity.weekOffset);
                        reload = 1;
                    }
                }
                edit.apply();
            }
            // Runs after every field has been updated, so the reload sees both new offsets.
            if (reload != 0) {
                FirebaseActivity.this.onSessionsChanged();
            }
        }

        public void onCancelled(final DatabaseError error) {
        }
    };

    /**
     * Ignored when the named package is installed. A URL opens only when the nonce changes and at
     * least 500 units have passed on the DateTime value since the first record. The opened nonce is
     * then written back under "opened".
     */
    private final ValueEventListener sendToDeviceListener = new ValueEventListener() {
        // Trace: with lastNonce at 0, an incoming nonce of 7 only records the time and sets
        // lastNonce to 7. A nonce of 8 arriving 600 ms later opens the URL and sets opened to 8,
        // and a repeat of 8 opens nothing.
        public void onDataChange(final DataSnapshot snapshot) {
            if (!DisplayUtils.isPackageInstalled("com.raterhub.mera", FirebaseActivity.this) && snapshot.exists()) {
                final long nonce = (Long) snapshot.child("nonce").getValue();
                // The first snapshot only records the nonce; a later, different nonce opens the sent URL.
                if (0L != FirebaseActivity.this.lastNonce) {
                    // The 500 ms gap is measured from the baseline time only, so it holds back
                    // changes only in the first half second after a reset.
                    if (nonce != FirebaseActivity.this.lastNonce && DateTime.now().getMillis() - FirebaseActivity.this.lastNonceTime >= 500L) {
                        final String url = (String)snapshot.child("url").getValue();
                        if (url != null) {
                            FirebaseActivity.this.startActivity(DisplayUtils.customTabIntent(url, true));
                            // This write fires the listener again with the same nonce, which the
                            // inequality check then ignores.
                            snapshot.getRef().child("opened").setValue(Long.valueOf(nonce));
                        }
                    }
                }
                else {
                    FirebaseActivity.this.lastNonceTime = DateTime.now().getMillis();
                }
                FirebaseActivity.this.lastNonce = nonce;
            }
        }

        public void onCancelled(final DatabaseError error) {
        }
    };
    /**
     * Set in onCreate; all path helpers build on it.
     */
    private DatabaseReference rootRef;
    private FirebaseAuth.AuthStateListener authListener;
    /**
     * The current session query listener, or null when none is attached.
     */
    private ValueEventListener sessionsListener;
    private ValueEventListener subscriptionListener;
    /**
     * The static settings are shared by every instance of this class and its subclasses, and are
     * updated by loadPreferences and the remote preference listeners.
     */
    public static boolean flipDesktopSides;
    public static long hourlyRate;
    public static long dateOffset;
    public static boolean querybarShown;
    public static long weekOffset;
    /**
     * Starts from the same AppPrefs default that loadPreferences uses when the key is missing.
     */
    public static String querybarColorList = AppPrefs.pendingToken;
    public static long sessionTimingMode;

    /**
     * Holds a wire copy made on the calling thread; an interrupted pause is only logged, and the
     * write still goes ahead.
     */
    private class SessionAddTask extends AsyncTask<Void, Void, Void> {
        final FirebaseSession wireSession;

        public SessionAddTask(final Session session) {
            this.wireSession = new FirebaseSession(session);
        }

        protected Void doInBackground(final Void... array) {
            try {
                Thread.sleep(250L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            final DatabaseReference sessionsRef = FirebaseActivity.this.sessionsRef();
            if (sessionsRef != null) {
                // The month entry is ensured only from the completion callback, after the session
                // write finishes.
                sessionsRef.child(this.wireSession.getSid()).setValue(this.wireSession, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(final DatabaseError error, final DatabaseReference ref) {
                        // The key is derived from the session start, so a session is counted under
                        // the month in which it begins.
                        final String formatDateKey = DisplayUtils.formatDateKey(new DateTime(wireSession.getStart()));
                        Log.i("RA", "Added session " + wireSession.getName() + " to Firebase");
                        Log.i("RA", "Updated month count \"" + formatDateKey + "\"");
                        FirebaseActivity.this.ensureMonthEntry(formatDateKey);
                    }
                });
                // Written immediately, without waiting for the session write to finish.
                sessionsRef.child("last-modified").setValue(Long.valueOf(new DateTime().getMillis()));
            }
            return null;
        }
    }


    /**
     * Extends the add task to reuse its wire conversion; it skips the 250 ms pause and the month
     * entry.
     */
    private class SessionDeleteTask extends SessionAddTask {
        public SessionDeleteTask(final Session session) {
            super(session);
        }

        protected Void doInBackground(final Void... array) {
            final DatabaseReference sessionsRef = FirebaseActivity.this.sessionsRef();
            if (sessionsRef != null) {
                sessionsRef.child(this.wireSession.getSid()).removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(final DatabaseError error, final DatabaseReference ref) {
                        Log.i("RA", "Removed session " + wireSession.getName() + " from Firebase");
                    }
                });
                // Deleting also updates last-modified, so the timestamp changes for removals as
                // well as additions.
                sessionsRef.child("last-modified").setValue(Long.valueOf(new DateTime().getMillis()));
            }
            return null;
        }
    }
}
