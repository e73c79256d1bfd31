/*
 * Turns each incoming Firebase data message into a status-bar notification. onMessageReceived
 * wraps the message's data map in a JSON object, reads its "message" entry and passes that text to
 * sendNotification. sendNotification builds the notification with the app's title and icons, and
 * tapping it opens MyETView.
 */
package com.valbelia.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valbelia.MyETView;
import com.valbelia.R;

import org.json.JSONObject;

public class MyETFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyETFirebaseMsgService";
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Log.d(TAG, "From: " + from);
        
        // Stays null when the data has no "message" entry; the notification is still posted, just
        // with no body text.
        String msg = null;

        JSONObject data = new JSONObject(message.getData());
        Log.d(TAG, "Data = " + data);

        try {
        	msg=data.getString("message");
        	Log.d(TAG, "message = " + msg);
        } catch (Exception e) {
            
        	Log.d(TAG, "Exception!");
        }

		Log.d(TAG, "sending notification, msg= " + msg);
		sendNotification(msg);

    }

    private void sendNotification(String message) {
        Context context = getApplicationContext();
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = getResources().getString(R.string.gcm_notify_title);

        Intent notificationIntent = null;
        PendingIntent intent = null;
        
        int icon = R.drawable.ic_stat_gcm2;
    
        long when = System.currentTimeMillis();

        // The id is fixed at 0, so each new message replaces the notification still showing from
        // the previous one instead of stacking beside it.
        int notificationId = 0;

        Bitmap large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_gcm_large);
        int large_icon_height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        int large_icon_width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);

        // Rescales the large icon, without filtering, to the platform's large-icon width and
        // height in pixels, so the drawable's own size doesn't decide how it appears.
        large_icon = Bitmap.createScaledBitmap(large_icon, large_icon_width, large_icon_height, false);
        Notification notification = new NotificationCompat.Builder(context)
        .setContentTitle(title)
        .setContentText(message)
        .setSmallIcon(icon)
        .setLargeIcon(large_icon)
        .setWhen(when)
        .build();
        
        notificationIntent = new Intent(context, MyETView.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MyETView forward and closes activities
        // above it, instead of starting a second copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent = PendingIntent.getActivity(context, 0,
                                           notificationIntent, 0);

        notification.contentIntent = intent;

        // AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(notificationId, notification);

    }
}
