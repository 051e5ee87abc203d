// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService, written for
// this project: a Service that hands each start intent to onMessageReceived as a RemoteMessage,
// then stops.
//
// The message is read from the intent's extras. The notification's parts are the extras
// "gcm.notification.title", "gcm.notification.body" and "gcm.notification.click_action"; the
// message has a notification when at least one of them is present. Every other extra is an
// entry of the data map, its value as a string.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        Map<String, String> data = new HashMap<>();
        RemoteMessage.Notification notification = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!key.startsWith(NOTIFICATION_PREFIX) && value != null) {
                    data.put(key, value.toString());
                }
            }
            String title = extras.getString(NOTIFICATION_PREFIX + "title");
            String body = extras.getString(NOTIFICATION_PREFIX + "body");
            String clickAction = extras.getString(NOTIFICATION_PREFIX + "click_action");
            if (title != null || body != null || clickAction != null) {
                notification = new RemoteMessage.Notification(title, body, clickAction);
            }
        }
        // Runs on the main thread here, unlike Firebase, which calls it on a background thread.
        onMessageReceived(new RemoteMessage(data, notification));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
