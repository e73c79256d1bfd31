/*
 * Turns each incoming GCM push intent into a system notification. onReceive asks
 * GoogleCloudMessaging for the message type and stores the context in ctx. It then picks text: an
 * error or deleted-messages description built from the extras, or the EXTRA_MESSAGE string for any
 * other type. sendNotification reads ctx, so it only works after onReceive has set it. Tapping the
 * notification opens MyETView.
 */
package com.valbelia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * 這個 Receiver / BroadcastReceiver 用來當作 GCM Server 端推播通知的接收端
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Each onReceive call overwrites this with its current context, and sendNotification reads it.
	 */
	Context ctx;
	
    /**
     * LogCat Tag 值
     */
    static final String TAG = CommonUtilities.TAG;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i("GCMBroadcastReceiver", "onReceive : " + intent.getExtras() );
		
		// GCM Client 端的 API 會幫我們管理大部分的事，只要簡單的
        // 處理推播的通知即可
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);

        this.ctx = context;
        
        // Comparing from the constant's side means a null messageType fails both checks and is
        // handled like a normal message.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        	//發訊失敗
        	sendNotification("Send error: " + intent.getExtras().toString());
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        	//刪除訊息
        	sendNotification("Deleted messages on server: " + intent.getExtras().toString());
        } else {
        	//顯示接收到的訊息
            if ( intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE) != null ) {
            	sendNotification(intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
            }
            else {
            	// A message without the message extra is only logged, so no notification appears.
            	Log.i("GCMBroadcastReceiver", "onReceive null message : " + intent.getExtras() );
            }
        }
        //API 交給 GCM API 來處理
        setResultCode(Activity.RESULT_OK);
        
	}	
	
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    public static final int NOTIFICATION_ID = 1;
	

    private void sendNotification(String msg) {
    	//顯示推播通知    	
        mNotificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE); 
        
        // The notification shows the time it was built on the device, not a time taken from the
        // pushed intent.
        long when = System.currentTimeMillis();
        String title = ctx.getString(R.string.gcm_notify_title);
        
        Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(),
        		R.drawable.ic_stat_gcm_large);
        
        int notification_large_width = ctx.getResources().getDimensionPixelSize(
        		android.R.dimen.notification_large_icon_width);
        		
                
        int notification_large_height = ctx.getResources().getDimensionPixelSize(
                		android.R.dimen.notification_large_icon_height);
        
        // The large icon resource is scaled to the platform's large-icon width and height, without
        // filtering, so it fits the notification's slot.
        Bitmap largeIcon = Bitmap.createScaledBitmap(bm,notification_large_width,notification_large_height, false);
        
        Notification notification = new NotificationCompat.Builder(ctx)
        	.setContentTitle(title)
        	.setContentText(msg)
        	.setSmallIcon(R.drawable.ic_stat_gcm2)
        	.setLargeIcon(largeIcon)
        	.setWhen(when)
        	.build();
        
        //點選訊息後要開啟的Activity
        Intent notificationIntent = new Intent(ctx, MyETView.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a MyETView already on top of the task instead
        // of starting another copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, notificationIntent,0);

        //設定顯示內容
        notification.contentIntent = pendingIntent;
        
        // AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // The fixed id 0 makes each new message replace the previous notification rather than add
        // another one.
        mNotificationManager.notify(0, notification);
              
    }
    
}
