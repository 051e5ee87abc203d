/*
 * Keeps one record per device under the signed-in user's node of the Realtime Database "devices"
 * tree, each holding the messaging token, device model, OS release, a seconds timestamp and two
 * alert preferences. The last token handled is cached in default SharedPreferences under
 * "device-token", and each call compares against it to decide whether a write is needed.
 * onTokenRefresh and refreshDeviceToken both reach updateDeviceToken with force set. A null token
 * takes a separate branch that deletes records carrying the cached token and clears the cache. All
 * database work runs in single-value listeners, so it finishes after the method has returned.
 */
package com.welmerix.rateraide.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welmerix.rateraide.util.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Static, so it resets only with the process: the first unchanged-token call in a process
     * still rewrites the entry, and later unchanged calls write only when forced.
     */
    private static boolean tokenUpdatedOnLaunch = false; //ensures that we force an entry update only on launch

    /**
     * With a non-null token but no signed-in user nothing happens, and the cache is left as it
     * was.
     */
    public static void updateDeviceToken(final String token, boolean force, final Context context) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (token != null) {
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser != null) {

                String currentUserId = currentUser.getUid();
                final String priorToken = prefs.getString("device-token", "");
                // An unchanged token proceeds once per process, and after that only when force is
                // true.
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

                final DatabaseReference devicesRef = FirebaseDatabase.getInstance().getReference().child("devices");
                final DatabaseReference ref = devicesRef.child(currentUserId);

                // Example: cached "A", new "B", children k1{token A} and k2{token B}: k1 is kept
                // and rewritten with B, and k2 is deleted.
                ref.addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String deviceRefId = null;
                        List<DatabaseReference> refsToKill = new ArrayList<>();

                        for (DataSnapshot child : dataSnapshot.getChildren()) {

                            String entryToken = (String)child.child("token").getValue();
                            // Matching either the cached or the new token lets a device's existing
                            // record follow it across a token change instead of leaving a
                            // duplicate.
                            if (entryToken.equals(priorToken) || entryToken.equals(token)) { //we are the device, our token may have changed, so knock off the prior record

                                if (deviceRefId == null) { //we are the first entry for our device so update in place
                                    deviceRefId = child.getKey();
                                } else { //we are an entry for an earlier token so just kill it
                                    refsToKill.add(child.getRef());
                                }

                            }
                        }

                        // Extra matches are deleted so that one record per device remains.
                        if (refsToKill.size() > 0) {
                            for (DatabaseReference staleRef : refsToKill) {
                                staleRef.removeValue();
                            }
                        }

                        Map<String, Object> map = new HashMap<>();
                        map.put("device-model", DisplayUtils.deviceName());
                        map.put("device-version", Build.VERSION.RELEASE);
                        // Integer division yields whole seconds, and Math.floor widens the result
                        // to a double, so the stored value is a whole number held as a double.
                        map.put("last-updated", Math.floor(System.currentTimeMillis() / 1000));
                        // Both preferences count as true when the user never set them.
                        map.put("receives-alerts", prefs.getBoolean("receive_desktop_alerts", true));
                        map.put("receives-links", prefs.getBoolean("receive_desktop_links", true));
                        map.put("token", token);

                        // Reusing the found key keeps the record's location stable; otherwise
                        // push() creates a new child key.
                        if (deviceRefId != null) {
                            ref.child(deviceRefId).setValue(map);
                        } else {
                            ref.push().setValue(map);
                        }

                    }

                    @Override public void onCancelled(DatabaseError databaseError) { }
                });

                // The cache is updated at once, before the listener runs, so later calls in this
                // process compare against the new token even if the database write has not landed.
                prefs.edit().putString("device-token", token).apply();

            }
        } else {

            // Removal branch: every child under the user's node whose token equals the cached one
            // is deleted, and nothing is queried when the cache is empty.
            String priorToken = prefs.getString("device-token", "");
            if (!priorToken.isEmpty()) {
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                if (currentUser != null) {

                    String currentUserId = currentUser.getUid();
                    // A final local lets the anonymous listener capture the token.
                    final String deadToken = priorToken;
                    FirebaseDatabase.getInstance().getReference().child("devices").child(currentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override public void onDataChange(DataSnapshot dataSnapshot) {

                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                String thisToken = (String) child.child("token").getValue();
                                if (thisToken.equals(deadToken)) {
                                    child.getRef().removeValue();
                                }
                            }
                        }
                        @Override public void onCancelled(DatabaseError databaseError) { }
                    });

                }
            }

            // The cache is cleared even when no user was signed in, so a later removal attempt has
            // nothing to match.
            prefs.edit().remove("device-token").apply();

        }
    }

    public static void refreshDeviceToken(Context context) { //always force an entry update on a manual refresh
        // getToken may return null, in which case this takes the removal branch rather than a
        // forced write.
        updateDeviceToken(FirebaseInstanceId.getInstance().getToken(), true, context);
    }

    @Override
    public void onTokenRefresh() {

        super.onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        Log.i("RA", "onTokenRefresh: " + token);
        // The token is fetched again inside refreshDeviceToken; the value read above is used only
        // for the log line.
        refreshDeviceToken(this);

    }
}
