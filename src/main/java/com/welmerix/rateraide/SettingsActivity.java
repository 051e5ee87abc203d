/*
 * Shows the preference screen built from R.xml.preferences and reacts to edits while it is in the
 * foreground: turning the reloader preference on or off starts or stops ReloaderService, and
 * changing either desktop preference asks the messaging service to refresh this device's token.
 * Other keys are ignored here.
 */
package com.welmerix.rateraide;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.welmerix.rateraide.messaging.FirebaseInstanceIDService;
import com.welmerix.rateraide.services.ReloaderService;

/**
 * The settings screen over the default preferences. Started by MainActivity for a result: the
 * sign-out entry returns the "signOutOfDropbox" extra.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        findPreference("sign_out").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The result goes back to the caller only because finish follows right away;
                // returning true marks the click as handled.
                setResult(RESULT_OK, new Intent().putExtra("signOutOfDropbox", true));
                finish();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered here and removed in onPause, so only edits made while this
        // screen is visible start or stop anything.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("reloader_enabled".equals(key)) {
            Intent intent = new Intent(this, ReloaderService.class);
            // The new value is read from the changed preferences; a missing key counts as off and
            // stops the service.
            if (prefs.getBoolean(key, false)) {
                startService(intent);
            } else {
                stopService(intent);
            }
        } else if ("receive_desktop_alerts".equals(key) || "receive_desktop_links".equals(key)) {
            FirebaseInstanceIDService.refreshDeviceToken(this);
        }
    }
}
