/*
 * Caches the Firebase instance ID token each time the platform reports a refresh, so
 * getRefreshedToken returns the latest token, or null until the first refresh reaches this service
 * object.
 */
package com.valbelia.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyETFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyETFirebaseIIDService";
    
    /**
     * Held per service object, so a different instance of this class starts again at null.
     */
    private String refreshedToken =null;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");
    }

    public String getRefreshedToken(){
        Log.d("FirebaseIID","Refreshed token requested");
        return refreshedToken;
    }
    private void sendRegistrationToServer(String token) {
    }

}
