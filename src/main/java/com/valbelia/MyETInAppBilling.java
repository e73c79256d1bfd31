/*
 * Starts Play purchases for the page and settles their results. buy stores the page's orderID in
 * shared preferences and launches the purchase with that orderID as payload. handleActivityResult,
 * possibly in a later instance, reads and removes the stored orderID, matches it against the
 * purchase's developerPayload and then consumes the purchase. When a result arrives before
 * IabHelper's setup has finished, its token waits in tokenToConsume until the setup listener
 * consumes it.
 */
package com.valbelia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.valbelia.utils.IabHelper;

import org.json.JSONObject;

/**
 * Play purchases for the page: buy starts the purchase of a sku with the page's orderID as the
 * developer payload; a result that Play reports as bought with that payload is consumed, so the
 * item can be bought again. The orderID is kept in MyETPrefs, so that the instance MyETView makes
 * after onStop can handle the result too.
 */
public class MyETInAppBilling {
    /**
     * Request code for Play's purchase screen; the activity result carrying this code is the one
     * handleActivityResult expects.
     */
    public static final int IAB_BUY_REQCODE = 10001;
    static final String PREF_ORDER_ID = "iab_order_id";

    public Activity mActivity;
    private final String appName;
    private final IabHelper helper;
    /**
     * Token of a matched purchase that arrived before setup finished; consume clears it.
     */
    private String tokenToConsume;

    public MyETInAppBilling(Activity activity, String appName) {
        mActivity = activity;
        this.appName = appName;
        helper = new IabHelper(activity);
        // Setup finishes asynchronously, so a result handled meanwhile parks its token for this
        // listener to consume once billing proves available.
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(boolean available) {
                Log.i("MyETInAppBilling", "billing available: " + available);
                if (available && tokenToConsume != null)
                    consume(tokenToConsume);
            }
        });
    }

    public void buy(final JSONObject data) {
        // Runs on the UI thread because the page calls buy from another thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!helper.isSetupDone()) {
                    tell("In-app billing is not available");
                    return;
                }
                String orderID = data.optString("orderID");
                // commit writes synchronously, so the orderID is stored before Play's screen opens
                // and survives into a new instance. A later buy overwrites it, so only the latest
                // order can match. Example: orderID given as the number 7 is stored by optString
                // as "7".
                prefs().edit().putString(PREF_ORDER_ID, orderID).commit();
                int response = helper.launchPurchaseFlow(mActivity, data.optString("sku"), IAB_BUY_REQCODE, orderID);
                if (response != IabHelper.BILLING_RESPONSE_RESULT_OK)
                    tell("Purchase failed (" + response + ")");
            }
        });
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        int response = IabHelper.getResponseCode(resultCode, intent);
        JSONObject purchase = IabHelper.getPurchase(resultCode, intent);
        String orderID = prefs().getString(PREF_ORDER_ID, null);
        // Removing the stored orderID makes each order match at most one result; a second result
        // then reads null and is refused.
        prefs().edit().remove(PREF_ORDER_ID).commit();
        if (purchase == null) {
            tell(response == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED
                    ? "Purchase cancelled: nothing was bought" : "Purchase failed (" + response + "): nothing was bought");
        } else if (orderID == null || !orderID.equals(purchase.optString("developerPayload"))) {
            tell("Purchase does not match this order: nothing was bought");
        } else {
            // Without setup the service call would fail, so the token is kept for the setup
            // listener instead.
            if (helper.isSetupDone())
                consume(purchase.optString("purchaseToken"));
            else
                tokenToConsume = purchase.optString("purchaseToken");
            tell(appName + ": purchase of " + purchase.optString("productId") + " completed");
        }
    }

    private void consume(String token) {
        // Cleared before the call, so the setup listener never consumes the same token twice.
        tokenToConsume = null;
        Log.i("MyETInAppBilling", "consume: " + helper.consume(token));
    }

    public void close() {
        helper.dispose();
    }

    private SharedPreferences prefs() {
        return mActivity.getSharedPreferences(MyETView.MYET_SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    private void tell(String message) {
        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
    }
}
