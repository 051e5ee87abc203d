package com.welmerix.rateraide.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.h;
import com.google.firebase.database.a;
import com.google.firebase.database.b;
import com.google.firebase.database.d;
import com.google.firebase.database.f;
import com.google.firebase.database.m;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welmerix.rateraide.util.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps this user's entries under "devices" in sync with the current messaging token, one entry
 * per device.
 */
public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static boolean tokenUpdatedOnLaunch = false; //ensures that we force an entry update only on launch

    /**
     * A null token means the device no longer has one, so its stored entry is removed and the
     * saved token cleared. With no signed-in user nothing is written remotely.
     */
    public static void updateDeviceToken(final String token, boolean force, final Context context) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (token != null) {
            h currentUser = FirebaseAuth.a().b();
            if (currentUser != null) {

                String currentUserId = currentUser.d();
                final String priorToken = prefs.getString("device-token", "");
                // An unchanged token is written once per process launch, then again only when
                // force is set.
                if (priorToken.equals(token)) { //if our device has not changed, we should just wait for changes to actually occur
                    if (!tokenUpdatedOnLaunch) {
                        tokenUpdatedOnLaunch = true;
                        Log.i("RA", "FCM: Updating device token on launch");
                    } else if (!force) {
                        Log.i("RA", "FCM: Ignored identical device token");
                        return;
                    } else {
                        Log.i("RA", "FCM: Updating device entry manually");
                    }
                }

                final d devicesRef = f.a().b().a("devices");
                final d ref = devicesRef.a(currentUserId);

                // Reads all of this user's device entries once, then rewrites the one that matches
                // this device.
                ref.b(new m() {

                    @Override
                    public void a(a dataSnapshot) {

                        String deviceRefId = null;
                        List<d> refsToKill = new ArrayList<>();

                        for (a child : dataSnapshot.f()) {

                            String t = (String)child.a("token").b();
                            // Matching on either the saved or the new token finds the entry even
                            // after the token has rotated.
                            if (t.equals(priorToken) || t.equals(token)) { //we are the device, our token may have changed, so knock off the prior record

                                // The first match keeps its key so the entry is updated in place.
                                // Later matches are duplicates and get removed.
                                if (deviceRefId == null) { //we are the first entry for our device so update in place
                                    deviceRefId = child.e();
                                } else { //we are an entry for an earlier token so just kill it
                                    refsToKill.add(child.d());
                                }

                            }
                        }

                        if (refsToKill.size() > 0) {
                            for (d ref : refsToKill) {
                                ref.b();
                            }
                        }

                        Map<String, Object> map = new HashMap<>();
                        map.put("device-model", DisplayUtils.deviceName());
                        map.put("device-version", Build.VERSION.RELEASE);
                        // Stored in seconds since the epoch, for example 1500000000123 ms becomes
                        // 1500000000.
                        map.put("last-updated", Math.floor(System.currentTimeMillis() / 1000));
                        map.put("receives-alerts", prefs.getBoolean("receive_desktop_alerts", true));
                        map.put("receives-links", prefs.getBoolean("receive_desktop_links", true));
                        map.put("token", token);

                        if (deviceRefId != null) {
                            ref.a(deviceRefId).a(map);
                        } else {
                            // No matching entry, so a new child key is generated under the user's
                            // node.
                            ref.a().a(map);
                        }

                    }

                    @Override public void a(b databaseError) { }
                });

                // Saved before the remote write finishes, so the next call compares against this
                // token even if the write fails.
                prefs.edit().putString("device-token", token).apply();

            }
        } else {

            // The saved token identifies which remote entry belonged to this device.
            String priorToken = prefs.getString("device-token", "");
            if (!priorToken.isEmpty()) {
                h currentUser = FirebaseAuth.a().b();
                if (currentUser != null) {

                    String currentUserId = currentUser.d();
                    final String deadToken = priorToken;
                    f.a().b().a("devices").a(currentUserId).b(new m() {
                        @Override public void a(a dataSnapshot) {

                            List<d> refsToKill = new ArrayList<>();
                            for (a child : dataSnapshot.f()) {
                                String thisToken = (String) child.a("token").b();
                                if (thisToken.equals(deadToken)) {
                                    child.d().b();
                                }
                            }
                        }
                        @Override public void a(b databaseError) { }
                    });

                }
            }

            // Cleared even when no user is signed in, so a later token starts fresh.
            prefs.edit().remove("device-token").apply();

        }
    }

    /**
     * Passes force so the entry is rewritten even when the token is unchanged.
     */
    public static void refreshDeviceToken(Context context) { //always force an entry update on a manual refresh
        updateDeviceToken(FirebaseInstanceId.a().d(), true, context);
    }

    @Override
    public void a() {

        super.a();

        String token = FirebaseInstanceId.a().d();
        Log.i("RA", "onTokenRefresh: " + token);
        refreshDeviceToken(this);

    }
}
