/*
 * Holds shared GCM registration constants and a helper that broadcasts a text message.
 * displayMessage puts the message under the EXTRA_MESSAGE key in an Intent with the
 * DISPLAY_MESSAGE_ACTION action. GCMBroadcastReceiver reads pushed text under that same extra key.
 */
package com.valbelia;

import android.content.Context;
import android.content.Intent;

/**
 * 儲存各種註冊GCM用的資訊
 */
public final class CommonUtilities {
    
	/**
	 * 存放GCM PUSH服務註冊ID的Server接收端網址
	 */
    public static final String SERVER_URL = "http://203.0.113.10:8088/GCMTest/GCMReceiver.aspx";

    /**
     * 專案ID(Sender ID)
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    /**
     * 通知訊息
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.valbelia.gcm_demo.app.DISPLAY_MESSAGE";

    /**
     * Intent用的參數名稱(訊息)
     */
    static final String EXTRA_MESSAGE = "message";
    
    /**
     * LogCat Tag
     */
    public static final String TAG = "GCMDemo";
    
    /**
     * 顯示訊息用
     */
    public static void displayMessage(Context context, String message) {
        // Only receivers filtering on this exact action string get the broadcast, so renaming it
        // means updating their filters too.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
