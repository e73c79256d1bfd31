/*
 * Binds Play's billing service and wraps the calls MyETInAppBilling needs: a setup check, the buy
 * intent, decoding a purchase result and consuming a purchase. Setup is asynchronous: startSetup
 * returns at once, and isSetupDone turns true only after the connected service reports in-app
 * billing as supported. launchPurchaseFlow and consume call the bound service, so they belong
 * after setup. dispose unbinds and resets that state.
 */
package com.valbelia.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper over Google Play's in-app billing service, version 3.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /**
     * Returned for failures inside the helper: a remote or intent-sender exception, a missing
     * RESPONSE_CODE extra, or a result without data that is not a cancel.
     */
    public static final int IABHELPER_ERROR = -1000;
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(boolean available);
    }

    private final Context context;
    private IInAppBillingService service;
    private ServiceConnection connection;
    private boolean setupDone = false;

    public IabHelper(Context context) {
        // The service is bound on the application context, so the binding does not depend on the
        // Activity that created the helper.
        this.context = context.getApplicationContext();
    }

    /** Binds Play's billing service; the listener hears whether in-app billing is available. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    // Available only when the binder yields a service that answers OK for API
                    // version 3 and inapp items; a remote failure counts as unavailable.
                    setupDone = service != null && service.isBillingSupported(API_VERSION,
                            context.getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    setupDone = false;
                }
                listener.onIabSetupFinished(setupDone);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                // A disconnect resets the state, so isSetupDone stays false until
                // onServiceConnected runs again.
                setupDone = false;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding is refused, the listener hears false at once. The null connection keeps
        // dispose from unbinding something never bound.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onIabSetupFinished(false);
        }
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /** Starts Play's purchase screen; returns its response code, BILLING_RESPONSE_RESULT_OK once started. */
    public int launchPurchaseFlow(Activity activity, String sku, int requestCode, String payload) {
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, payload);
            // Any code other than OK, such as an item already owned, goes back to the caller, and
            // no screen is started.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Play's screen reports back through the activity's onActivityResult with this
            // requestCode.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            return BILLING_RESPONSE_RESULT_OK;
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.e("IabHelper", "launchPurchaseFlow " + e);
            return IABHELPER_ERROR;
        }
    }

    /** The response code of a purchase result. */
    public static int getResponseCode(int resultCode, Intent data) {
        // Without data, RESULT_CANCELED maps to USER_CANCELED (1) and any other result code maps
        // to IABHELPER_ERROR.
        if (data == null)
            return resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : IABHELPER_ERROR;
        return data.getIntExtra("RESPONSE_CODE", IABHELPER_ERROR);
    }

    /** The purchase in a result that Play reports as bought, or null. */
    public static JSONObject getPurchase(int resultCode, Intent data) {
        // Both the activity result and Play's response code must be OK. For example, RESULT_OK
        // carrying RESPONSE_CODE 1 still yields null.
        if (resultCode != Activity.RESULT_OK || getResponseCode(resultCode, data) != BILLING_RESPONSE_RESULT_OK)
            return null;
        try {
            JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
            // Only purchaseState 0 counts as bought. A missing state, missing purchase data or
            // unparsable JSON ends in the catch and yields null.
            return purchase.getInt("purchaseState") == 0 ? purchase : null;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public int consume(String purchaseToken) {
        try {
            // Returns Play's response code for the consumption, which MyETInAppBilling only logs.
            return service.consumePurchase(API_VERSION, context.getPackageName(), purchaseToken);
        } catch (RemoteException e) {
            return IABHELPER_ERROR;
        }
    }

    public void dispose() {
        // The connection is null after a refused bind or an earlier dispose, so unbinding happens
        // at most once.
        if (connection != null)
            context.unbindService(connection);
        connection = null;
        service = null;
        setupDone = false;
    }
}
