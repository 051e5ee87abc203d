/*
 * Posts a high-priority "Time to submit!" notification when a broadcast arrives. onReceive first
 * reads the vibrate and sound preferences into fields, then showNotification builds the
 * notification from those fields, so the two steps must run in that order. Tapping the
 * notification opens MainActivity with a named action.
 */
package com.welmerix.rateraide.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.welmerix.rateraide.MainActivity;
import com.welmerix.rateraide.R;

@SuppressLint("NewApi")
public class AlarmReceiver extends BroadcastReceiver {
	
	/**
	 * Posting with the same id replaces an alert that is still showing rather than adding a second
	 * one.
	 */
	public static int notificationId = 12345;
	Bitmap largeIcon;
	Uri soundUri;
	boolean vibrateEnabled;
	
	private void showNotification(Context context) {
		NotificationManager notificationManager;
		Notification notification;
		PendingIntent clickIntent;
		Notification.Builder builder;
		
		// The decoded bitmap is kept in the field, so later calls on the same receiver object skip
		// decoding the resource.
		if (null == largeIcon) {
			largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.large_app_icon);
		}
		
		// FLAG_UPDATE_CURRENT reuses the existing PendingIntent for request code 0, so repeated
		// alerts share one click target.
		clickIntent = PendingIntent.getActivity(context, 0, 
				new Intent(context, MainActivity.class)
				.setAction("clicked_submit_notification"), PendingIntent.FLAG_UPDATE_CURRENT);
		
		builder = new Notification.Builder(context)
			.setAutoCancel(true)
			.setContentIntent(clickIntent)
			.setContentText("")
			.setContentTitle("Time to submit!")
			.setLargeIcon(largeIcon)
			.setPriority(Notification.PRIORITY_MAX)
			.setSmallIcon(R.drawable.ic_action_ra)
			.setTicker("Time to submit!");
		
		// Notification categories need API 21. The class-level NewApi suppression leaves this
		// check as the only guard for older devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setCategory(Notification.CATEGORY_ALARM);
		}
		
		if (null != soundUri) {
			builder.setSound(soundUri);
		}
		
		if (vibrateEnabled) {
			// The pattern alternates off and on times in milliseconds, starting with a wait: wait
			// 1 s, vibrate 1 s, wait 1 s, vibrate 1 s, wait 1 s.
			builder.setVibrate(new long[] {1000, 1000, 1000, 1000, 1000});
		}
		
		notification = builder.build();
		
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
    	try{
    		SharedPreferences prefs;
    		prefs = PreferenceManager.getDefaultSharedPreferences(context);
    		
    		// Both alert preferences default to true, so with nothing stored the alert vibrates
    		// and plays sound.
    		vibrateEnabled = prefs.getBoolean("submit_alert_vibrate_enabled", true);

        	if (prefs.getBoolean("submit_alert_sound_enabled", true)) {
				this.soundUri = Uri.parse(prefs.getString("submit_alert_ringtone", 
						context.getResources().getString(R.string.submit_alert_ringtone_default)));
        	}
        	showNotification(context);
    	} 
    	catch (Exception e) {
            e.printStackTrace();
    	}
    }
}
