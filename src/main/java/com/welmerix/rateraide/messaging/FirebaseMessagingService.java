/*
 * Handles incoming push messages in one of two ways, chosen by the notification's click action.
 * "OPEN_DESKTOP_LINK" messages start OpenUrlActivity with the data payload's "url". Any other
 * message is shown as a system notification that opens MainActivity when tapped. The protected
 * createLargeIcon and getNotificationSound supply that notification's icon and sound.
 */
package com.welmerix.rateraide.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.welmerix.rateraide.MainActivity;
import com.welmerix.rateraide.R;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Both arguments are ignored; onMessageReceived passes a null intent.
     */
    protected Bitmap createLargeIcon(Context context, Intent intent) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.large_app_icon);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String clickAction = remoteMessage.getNotification().getClickAction();
        // The match is exact and case-sensitive; a null click action goes to the notification
        // path.
        if (clickAction != null && clickAction.equals("OPEN_DESKTOP_LINK")) {

            Map<String, String> data = remoteMessage.getData();
            String url = data.get("url");
            // Without a url the message is dropped and no notification is shown.
            if (url != null) {
                Intent intent = new Intent(this, OpenUrlActivity.class);
                intent.putExtra("url", url);
                // started from a non-activity context, so a new task is required
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }

        } else {

            String title = remoteMessage.getNotification().getTitle();
            String text  = remoteMessage.getNotification().getBody();
            // A notification is posted only when both title and body are present.
            if (title != null && text != null) {

                Notification.Builder builder = new Notification.Builder(this).setAutoCancel(true)
                                                                             .setContentText(text)
                                                                             .setContentTitle(title)
                                                                             .setLargeIcon(createLargeIcon(this, null))
                                                                             .setPriority(Notification.PRIORITY_HIGH)
                                                                             .setSmallIcon(R.drawable.ic_action_ra)
                                                                             .setSound(getNotificationSound())
                                                                             .setTicker(title);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and
                // refreshes its extras each time.
                PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(intent);

                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The fixed id means each new notification replaces the previous one instead of
                // stacking.
                manager.notify(647915, builder.build());
            }
        }
    }

    protected Uri getNotificationSound() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

}
