/*
 * Purchases are decided when getBuyIntent is called, with no purchase screen shown, and the result
 * is held in memory for takeResult.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service (not rebuilt). It answers unpaid: a purchase
 * comes back as cancelled, with nothing bought. Only a test's own call to setPaid(true) makes it
 * answer bought. The host takes what Play's purchase screen would return from takeResult().
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private boolean paid = false;
    private Intent result;
    private int resultCode;
    private final List<String> owned = new ArrayList<>();
    public final List<String> consumed = new ArrayList<>();

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** What the purchase screen returns to onActivityResult: its result code and intent. */
    public synchronized Object[] takeResult() {
        Object[] taken = {resultCode, result};
        result = null;
        return taken;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        result = new Intent();
        // Buying a sku that is owned and not yet consumed still makes a fresh purchase here,
        // whereas Play answers getBuyIntent with response code 7 (item already owned).
        if (paid) {
            String token = UUID.randomUUID().toString();
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("orderId", "STANDIN." + token.substring(0, 8)).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0).put("developerPayload", developerPayload)
                        .put("purchaseToken", token);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned.add(token);
            result.putExtra("RESPONSE_CODE", RESULT_OK);
            // No INAPP_DATA_SIGNATURE extra is added, unlike Play, which signs the purchase data
            // it returns.
            result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
            resultCode = Activity.RESULT_OK;
        } else {
            result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            resultCode = Activity.RESULT_CANCELED;
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (!owned.remove(purchaseToken))
            return RESULT_ITEM_NOT_OWNED;
        consumed.add(purchaseToken);
        return RESULT_OK;
    }
}
