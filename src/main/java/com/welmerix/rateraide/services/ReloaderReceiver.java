/*
 * Turns each received broadcast into a "CHECK" start of ReloaderService while holding a wake lock,
 * which the service must release through completeWakefulIntent.
 */
package com.welmerix.rateraide.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class ReloaderReceiver extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent reloaderIntent;
		reloaderIntent = new Intent(context, ReloaderService.class);
		Log.i("RA", "ReloaderReceiver starting service " + reloaderIntent.getClass().toString());
		reloaderIntent.setAction("CHECK");
        startWakefulService(context, reloaderIntent);
	}
}
