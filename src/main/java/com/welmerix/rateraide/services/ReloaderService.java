/*
 * Runs a periodic task check behind an ongoing notification. onCreate schedules a repeating
 * wake-up alarm that fires ReloaderReceiver, and the receiver restarts this service with a CHECK
 * action. A CHECK re-arms the alarm and plays a sound. It then asks an in-app listener to run the
 * check over a local broadcast, and falls back to an HTTP request only when no receiver takes the
 * broadcast. A successful HTTP reply stores the time in the options preferences, and the
 * notification reads that time. STOP, or destroying the service, cancels the alarm and removes the
 * notification.
 */
package com.welmerix.rateraide.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welmerix.rateraide.MainActivity;
import com.welmerix.rateraide.R;
import com.welmerix.rateraide.util.AppPrefs;

import org.joda.time.DateTime;

public class ReloaderService extends Service {
	
	private Bitmap largeIcon;
	private RequestQueue requestQueue;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Both the success and the error listener call completeWakefulIntent with the same intent. The
	 * wake lock taken by ReloaderReceiver is therefore held until the network call ends, not just
	 * until onStartCommand returns.
	 */
	public void handleIntent(final Intent intent) {
		StringRequest request = new StringRequest(AppPrefs.evaluationUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						getSharedPreferences(AppPrefs.optionsPrefsName, Context.MODE_PRIVATE).edit()
								.putLong("LastIndexLoad", System.currentTimeMillis()).apply();
						updateNotification(true);
						ReloaderReceiver.completeWakefulIntent(intent);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("RA", "Check over HTTP failed: " + error);
						ReloaderReceiver.completeWakefulIntent(intent);
					}
				});
		// The queue is created on the first HTTP fallback and reused while the service lives.
		if (null == requestQueue) {
			requestQueue = Volley.newRequestQueue(this);
		}
		requestQueue.add(request);
	}
	
	private void updateNotification(boolean active) {
		Notification notification;
		NotificationManager manager;
		Notification.Builder builder;
		
		manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// true posts or refreshes the ongoing notification under the fixed id 295638; false
		// cancels that same id.
		if (active) {
			if (null == largeIcon) {
				largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.large_app_icon);
			}
			
			SharedPreferences prefs;
			String msg;
			String lastLoad;
			long time;
			prefs = getSharedPreferences(AppPrefs.optionsPrefsName, Context.MODE_PRIVATE);
			time = prefs.getLong("LastIndexLoad", 0);
			// 0 is the getLong default, meaning no successful HTTP check has been stored yet.
			if (0 == time) {
				msg = "Last checked: never";
			}
			else {
				DateTime today = new DateTime();
				DateTime lastDay = new DateTime(time);
				// Same day only when both the year and day of year match between now and the last
				// load time.
				if ((lastDay.getYear() == today.getYear()) && (lastDay.getDayOfYear() == today.getDayOfYear())) {
					// A load on the current day at 14:05 prints "today at 2:05 PM". A load on any
					// other day prints the month and a two-digit day before the time.
					lastLoad = "today at " + org.joda.time.format.DateTimeFormat.forPattern("h:mm a").print(time);
				}
				else {
					lastLoad = org.joda.time.format.DateTimeFormat.forPattern("M/dd h:mm a").print(time);
				}
				msg = "Last checked " + lastLoad;
			}
			
			builder = new Notification.Builder(this)
				.setContentText(msg)
				.setContentTitle("No rating tasks")
				.setLargeIcon(largeIcon)
				.setOngoing(true)
				.setPriority(Notification.PRIORITY_LOW)
				.setSmallIcon(R.drawable.ic_action_ra);
			
			// Both actions use request code 0 with FLAG_UPDATE_CURRENT. They stay separate
			// PendingIntents because their intent actions differ, and each delivers its action
			// straight to onStartCommand.
			builder.addAction(R.drawable.ic_action_refresh, "Check Now", 
					PendingIntent.getService(this, 0, 
							new Intent(this, ReloaderService.class).setAction("CHECK"), PendingIntent.FLAG_UPDATE_CURRENT));
			builder.addAction(R.drawable.ic_action_cancel, "Stop Checking", 
					PendingIntent.getService(this, 0, 
							new Intent(this, ReloaderService.class).setAction("STOP"), PendingIntent.FLAG_UPDATE_CURRENT));
			
			builder.setContentIntent(PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class).setAction("show_hub"), PendingIntent.FLAG_UPDATE_CURRENT));
			
			notification = builder.build();
			manager.notify(295638, notification);
		} else {
			manager.cancel(295638);
		}
	}
	
	private void playDefaultSound() {
		try {
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
			ringtone.play();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	 /**
	  * The PendingIntent is built identically each time, so cancel clears any earlier alarm before
	  * a new one is set. Repeated calls never stack alarms.
	  */
	 private void setReloadAlarm(boolean on) {
	        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	        Intent i = new Intent(this, ReloaderReceiver.class);
	        i.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
	        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	        am.cancel(pi);
	        
	        Log.i("RA", "Canceled reload alarm");
	        if (on) {
	        	long interval;
	        	String intervalMinutes;
	        	SharedPreferences prefs;
	        	String defaultValue = getResources().getString(R.string.reloader_interval_default);
	    		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    		intervalMinutes = prefs.getString("reloader_interval", defaultValue);
	    		
	    		// the preference holds the interval in minutes
	    		interval = Integer.parseInt(intervalMinutes) * DateUtils.MINUTE_IN_MILLIS;
	            // With a preference of "15", interval is 15 × 60,000 = 900,000 ms, and the first
	            // wake comes that long from now. The elapsed-realtime clock keeps counting during
	            // sleep and ignores wall-clock changes. A non-numeric preference makes parseInt
	            // throw NumberFormatException out of this method.
	            long firstWake = SystemClock.elapsedRealtime() + interval;
	            // Inexact repeating lets the system batch wake-ups, so firings can drift from the
	            // exact interval.
	            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
	            		firstWake, interval, pi);
	            Log.i("RA", "Scheduled reload alarm every " + Long.toString(interval) + " ms");
	            
	            updateNotification(true);
	        } else {
	            updateNotification(false);
	        }
	 }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY restarts can deliver a null intent. In that case nothing runs beyond the
		// alarm that onCreate already armed.
		if (null != intent) {
			String action = intent.getAction();
			if (action == null) {
				updateNotification(true);
			}
			else if ("CHECK".equals(action)) {
				// Re-arming on every CHECK pushes the next automatic check a full interval past
				// this one, including after a manual "Check Now".
				setReloadAlarm(true);
                playDefaultSound();
	            Log.i("RA", "here in check for tasks in service");
                // Ask the hub fragment to run the check if it is listening
                Intent hubIntent = new Intent("check_for_tasks");
                // sendBroadcast returns true only when a registered local receiver matches the
                // intent, and that result alone chooses between the in-app check and HTTP.
                boolean sent = LocalBroadcastManager.getInstance(this).sendBroadcast(hubIntent);
                if (!sent) {
                    Log.i("RA", "Check request not received -- using HTTP");
                    handleIntent(intent);
                }
				else {
					Log.i("RA", "Check request received hub fragment");
                    // The in-app listener takes the check, so the wake lock is released here
                    // instead of after a network reply.
                    ReloaderReceiver.completeWakefulIntent(intent);
				}
			}
			else if ("STOP".equals(action)) {
				setReloadAlarm(false);
				SharedPreferences prefs;
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putBoolean("reloader_enabled", false).apply();
				ReloaderReceiver.completeWakefulIntent(intent);
				// The STOP intent targets this service class, so stopService stops it, and
				// onDestroy then runs setReloadAlarm(false) again.
				stopService(intent);
			}
		}
		return Service.START_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Creating the service is enough to start periodic checking; the alarm is armed before any
		// command arrives.
		setReloadAlarm(true);
		
	}
	
	@Override
	public void onDestroy() {
		setReloadAlarm(false);
		super.onDestroy();
	}
}
