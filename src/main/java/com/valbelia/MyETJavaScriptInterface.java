/*
 * Exposes methods that page script running in a WebView can call; each logs its arguments, and all
 * but onEvent pass a named event on to the observer given at construction. Popup-style calls pass
 * their single string argument through onEventPopUp unchanged. Calls with no argument send an
 * empty string instead. reconnect and system raise RELOAD with id 0, and payment turns a
 * URL-encoded JSON argument into a BUY event. Methods marked @JavascriptInterface run on the
 * WebView's background bridge thread rather than the UI thread, so the observer receives these
 * calls on that thread.
 */
package com.valbelia;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.valbelia.utils.IabHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MyETJavaScriptInterface {
    /**
     * Every forwarding method uses this without a null check, so the constructor must receive a
     * non-null observer.
     */
    MyETView.UIEventObserver callback = null;
    IabHelper iabhelper;

    public MyETJavaScriptInterface(MyETView.UIEventObserver observe) {
        super();
        this.callback = observe;
    }

    public void setIabHelper(IabHelper helper) {
        iabhelper = helper;
    }

    @JavascriptInterface
    public void reconnect(String params) {
        Log.d("MyETJavaScriptInterface", "Test parameter " + params);
        // The argument is only logged; system raises this same RELOAD event with id 0.
        callback.onEvent("RELOAD", 0);
    }

    // args: URL-encoded JSON object; a BUY event is raised only if it contains "orderID"
    @JavascriptInterface
    public void payment(String sku, String args) {
        Log.d("MyETJavaScriptInterface", "Test payment " + sku + " " + args);

        try {
            // URLDecoder also turns '+' into a space, so a literal plus must arrive as %2B; for
            // example %7B%22orderID%22%3A%227%22%7D decodes to {"orderID":"7"}.
            String decodeArg = URLDecoder.decode(args, "UTF-8");
            JSONObject jsonArgs = new JSONObject(decodeArg);
            Log.d("MyETJavaScriptInterface", "Test payment " + jsonArgs.toString());

            // Any sku key already present in the decoded JSON is overwritten by the sku argument
            // before the event is raised.
            jsonArgs.put("sku", sku);
            if (jsonArgs.has("orderID"))
                callback.onEventWithData("BUY", jsonArgs);

        } catch (JSONException e) {
            // Malformed JSON or a decoding failure is only printed, and no event reaches the
            // observer.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void system(String params) {
        Log.d("MyETJavaScriptInterface", "Test parameter " + params);
        callback.onEvent("RELOAD", 0);
    }

    @JavascriptInterface
    public void onEvent(String message) {
        // Only logs the message; nothing is forwarded to the observer.
        Log.d("MyETJavaScriptInterface", "onEvent " + message);
    }

    @JavascriptInterface
    public void popRating() {
        Log.d("MyETJavaScriptInterface", "popRating");
        callback.onEventPopUp("popRating", "");
    }

    @JavascriptInterface
    public void popEmail(String email) {
        Log.d("MyETJavaScriptInterface", "popEmail: " + email);
        callback.onEventPopUp("popEmail", email);
    }

    @JavascriptInterface
    public void adjustRecordingMode() {
        Log.d("MyETJavaScriptInterface", "adjustRecordingMode: ");
        callback.onEventPopUp("adjustRecordingMode", "");
    }

    @JavascriptInterface
    public void uploadContestWav(String tokenID) {
        Log.d("MyETJavaScriptInterface", "uploadContestWav: " + tokenID);
        callback.onEventPopUp("uploadContestWav", tokenID);
    }

    @JavascriptInterface
    public void playInterludeAnimation(String total_sec) {
        Log.d("MyETJavaScriptInterface", "playInterludeAnimation: " + total_sec);
        callback.onEventPopUp("playInterludeAnimation", total_sec);
    }

    @JavascriptInterface
    public void stopInterludeAnimation() {
        Log.d("MyETJavaScriptInterface", "stopInterludeAnimation: ");
        callback.onEventPopUp("stopInterludeAnimation", "");
    }

    @JavascriptInterface
    public void openinChrome(String location) {
        Log.d("MyETJavaScriptInterface", "openinChrome: " + location);
        callback.onEventPopUp("openinChrome", location);
    }

    @JavascriptInterface
    public void thirdPartyAuthentication(String obj){
        Log.d("MyETJavaScriptInterface", "thirdPartyAuthentication: " + obj);
        callback.onEventPopUp("thirdPartyAuthentication", obj);
    }
}
