/*
 * Drives the page's AndroidInterface calls against a running MyETView and checks what each one
 * does: which activity it starts, which address it loads into the WebView, which toast it shows,
 * and what reaches the local content, WeChat and billing servers. Each test gets a fresh host with
 * the device set up and permissions granted. The test picks up the interface object the activity
 * registered on its WebView and stops the host afterwards. Calls go through Host.bridge, so they
 * run on a separate looper thread while the main looper keeps turning in real time.
 */
package com.valbelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.valbelia.audio.MyETRecorderCache;
import com.valbelia.wxapi.WXEntryActivity;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import wechat.WeChatOAuthServer;

/** The page's calls through AndroidInterface (jobs 15 to 24). */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own device, billing service
     * and activity.
     */
    Host host = new Host().device().grant();
    MyETJavaScriptInterface js;

    @Before
    public void setUp() {
        host.start(new Intent(Intent.ACTION_MAIN));
        // Read only after start returns, because by then the activity has loaded the page and
        // registered the interface.
        js = (MyETJavaScriptInterface) shadowOf(host.activity.web_view).getJavascriptInterface("AndroidInterface");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Page arguments are URL-encoded JSON, as the page passes them.
     */
    static String encode(String json) {
        return Host.run(() -> URLEncoder.encode(json, "UTF-8"));
    }

    void page(Runnable call) {
        host.bridge(call);
    }

    Intent started() {
        // Returns the next activity started since the last one taken, or null, so each call
        // consumes one start.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void reloadAndOnEvent() {
        // reconnect and system must bring back the first page even after the WebView has moved
        // elsewhere. onEvent must leave the address alone and start nothing.
        String page = host.url();
        host.activity.web_view.loadUrl("http://www.vendor.example/ElizaWeb/Lesson.aspx");
        page(() -> js.reconnect("{}"));
        assertEquals(page, host.url());
        host.activity.web_view.loadUrl("http://www.vendor.example/ElizaWeb/Lesson.aspx");
        page(() -> js.system("{}"));
        assertEquals(page, host.url());
        page(() -> js.onEvent("lesson done"));
        assertEquals(page, host.url());
        assertNull(started());
    }

    @Test
    public void ratingAndEmail() {
        page(js::popRating);
        assertEquals("market://details?id=com.valbelia", started().getDataString());
        assertEquals("javascript:FinishRating()", host.url());
        // With resolution checks on, no installed app handles market links, so the second
        // popRating shows the toast instead of starting anything. The checks are switched off
        // again for the mail calls.
        shadowOf(host.app).checkActivities(true);
        page(js::popRating);
        assertEquals("Couldn't launch the market !", ShadowToast.getTextOfLatestToast());
        shadowOf(host.app).checkActivities(false);

        // An empty mailTo falls back to the support address. The mail intent arrives wrapped in
        // the started intent's EXTRA_INTENT, as a chooser sends it.
        page(() -> js.popEmail(encode("{\"mailTo\":\"\",\"subject\":\"Hi\",\"mailBody\":\"Body\"}")));
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("javascript:FinishEmail()", host.url());
        page(() -> js.popEmail(encode("{\"mailTo\":\"a@b.example\",\"subject\":\"\",\"mailBody\":\"\"}")));
        assertArrayEquals(new String[]{"a@b.example"}, started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void settingsAndBrowser() {
        page(js::adjustRecordingMode);
        assertEquals(MyETViewSettings.class.getName(), started().getComponent().getClassName());

        String target = encode("{\"targetURL\":\"http://www.vendor.example/News\"}");
        page(() -> js.openinChrome(target));
        Intent chrome = started();
        assertEquals("com.android.chrome", chrome.getPackage());
        assertEquals("http://www.vendor.example/News", chrome.getDataString());
        // With resolution checks on and an app other than the named browser handling http,
        // openinChrome drops the package and lets any browser open the address.
        shadowOf(host.app).checkActivities(true);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        page(() -> js.openinChrome(target));
        Intent any = started();
        assertNull(any.getPackage());
        assertEquals("http://www.vendor.example/News", any.getDataString());
    }

    @Test
    public void interludeAnimation() {
        View background = host.activity.findViewById(R.id.loading_view_bg);
        ImageView image = host.activity.findViewById(R.id.loading_imageView);
        // Progress -1 shows the running animation; a number such as 50 shows the single frame the
        // test expects.
        page(() -> js.playInterludeAnimation(encode("{\"progress\":-1}")));
        assertEquals(View.VISIBLE, background.getVisibility());
        assertTrue(((AnimationDrawable) image.getBackground()).isRunning());
        page(() -> js.playInterludeAnimation(encode("{\"progress\":50}")));
        assertEquals(R.drawable.loading_bubble_13, shadowOf(image.getDrawable()).getCreatedFromResId());
        page(js::stopInterludeAnimation);
        assertEquals(View.INVISIBLE, background.getVisibility());
        assertEquals(View.INVISIBLE, image.getVisibility());
    }

    @Test
    public void uploadPostsTheCachedRecordingsInOneRequest() throws Exception {
        Host.Content receiver = new Host.Content();
        MyETRecorderCache cache = new MyETRecorderCache(host.activity);
        // The header is all zeros, since the upload reads only the cached recordings.
        byte[] header = new byte[44];
        cache.saveFileFromWavHeaderAndData(header, Host.tones(0, 0.5), "0.wav");
        cache.saveFileFromWavHeaderAndData(header, Host.tones(0, 0.3), "2.wav");
        // wavIdx asks for 0, 2 and 5, but only 0 and 2 are cached. The body holds exactly those
        // two parts, named by accId and index.
        String args = "{\"contestId\":\"9\",\"accId\":\"u1\",\"wavIdx\":\"0,2,5\",\"fn\":\"uploaded\",\"srvUrl\":\"" + receiver.url("/upload") + "\"}";
        page(() -> js.uploadContestWav(encode(args)));
        // The callback gets "" when every part was posted in one request.
        assertEquals("javascript:uploaded(\"\")", host.url());
        assertEquals(1, receiver.posts.size());
        String body = new String(receiver.posts.get(0), "ISO-8859-1");
        assertTrue(body.contains("name=\"u1_0\"; filename=\"u1_0.M4A\""));
        assertTrue(body.contains("name=\"u1_2\"; filename=\"u1_2.M4A\""));
        assertFalse(body.contains("u1_5"));
        assertTrue(body.endsWith("-----MyETContestAudioFiles-----\r\n"));

        receiver.stop();
        // Once the receiver is stopped, the callback gets every requested index back. An
        // unreachable address with only index 2 returns "2".
        page(() -> js.uploadContestWav(encode(args)));
        assertEquals("javascript:uploaded(\"0,2,5\")", host.url());
        page(() -> js.uploadContestWav(encode(args.replace(receiver.url("/upload"), "no server").replace("0,2,5", "2"))));
        assertEquals("javascript:uploaded(\"2\")", host.url());
    }

    @Test
    public void weChatSignInReturnsTheUserToThePage() throws Exception {
        WeChatOAuthServer weChat = new WeChatOAuthServer("Li Ming 李明");
        // WX_API_URL is static, so the local server stays in use for the rest of this run.
        WXEntryActivity.WX_API_URL = weChat.url();
        String returnUrl = "http://www.vendor.example/ElizaWeb/Login.aspx?from=app";
        page(() -> js.thirdPartyAuthentication(encode("{\"ReturnUrl\":\"" + returnUrl + "\"}")));
        // route plays Android's part: it starts WXEntryActivity, hands it WeChat's answer and
        // returns its result to MyETView. Waiting ends once the page address starts with the
        // return address.
        host.until(() -> host.route() != null && host.url().startsWith(returnUrl), 10000);
        assertEquals(returnUrl + "&oid=" + weChat.openId() + "&uid=" + weChat.unionId() + "&name="
                + URLEncoder.encode("Li Ming 李明", "utf-8"), host.url());

        // WeChat's server refuses a code that another server issued
        WeChatOAuthServer other = new WeChatOAuthServer("Other");
        page(() -> js.thirdPartyAuthentication(encode("{\"ReturnUrl\":\"" + returnUrl + "\"}")));
        // A refused code sends the page back with &status=C instead of the user's ids.
        host.until(() -> host.route() != null && host.url().equals(returnUrl + "&status=C"), 10000);
        weChat.stop();
        other.stop();
    }

    void deliverPurchase(Object[] result) {
        // Hands Play's result to the activity with the purchase request code, then idles the main
        // looper so the work it posts runs.
        shadowOf(host.activity).callOnActivityResult(MyETInAppBilling.IAB_BUY_REQCODE, (Integer) result[0], (Intent) result[1]);
        host.idle();
    }

    @Test
    public void paymentGrantsOnlyWhatPlayReportsBoughtForThatOrder() throws Exception {
        // The billing service is not set to pay yet, so this result is a cancel.
        page(() -> js.payment("lesson_pack", encode("{\"orderID\":7}")));
        assertEquals(MyETInAppBilling.IAB_BUY_REQCODE, shadowOf(host.activity).getLastIntentSenderRequest().requestCode);
        deliverPurchase(host.billing.takeResult());
        assertEquals("Purchase cancelled: nothing was bought", ShadowToast.getTextOfLatestToast());

        host.billing.setPaid(true);
        // Two buys before any result: the stored orderID is "8" after the second one.
        page(() -> js.payment("lesson_pack", encode("{\"orderID\":7}")));
        Object[] order7 = host.billing.takeResult();
        page(() -> js.payment("lesson_pack", encode("{\"orderID\":8}")));
        Object[] order8 = host.billing.takeResult();
        String token8 = new org.json.JSONObject(((Intent) order8[1]).getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
        // the result reaches the billing controller that MyETView makes anew after onStop
        host.controller.pause().stop().restart().start();
        // The new billing instance reads "8", which matches order 8's payload, so it consumes
        // token8 and removes the stored orderID.
        deliverPurchase(order8);
        host.controller.resume();
        assertEquals("MyET: purchase of lesson_pack completed", ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.Collections.singletonList(token8), host.billing.consumed);
        // Order 7 then finds no stored orderID and is refused, so the consumed list keeps only
        // token8.
        deliverPurchase(order7);
        assertEquals("Purchase does not match this order: nothing was bought", ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.billing.consumed.size());
    }
}
