/*
 * Robolectric tests that start the main activity through Host and check several things: the page
 * URL the web view loads, the local server's IS_ALIVE reply, start-up file cleanup, the permission
 * dialogs, back-key handling, the lost-network pages, the image chooser and the payment bridge.
 * Each test asks Host for the activity, the application and the current URL.
 */
package com.valbelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.net.ConnectException;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Start and screen (jobs 1 to 5). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Host.
     * networkStateAndLostNetworkPage replaces it partway through, and tearDown stops whichever
     * Host is current.
     */
    Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
        // Locale.setDefault is JVM-wide. Without this reset, the Chinese and Taiwan locales some
        // tests set would change CultureName and the lost-network page in later tests.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void startLoadsThePageWithTheLocalServerPort() throws Exception {
        // Both files sit in storagePath. Only old is backdated, so the last two asserts show that
        // start-up removes aged .owv files and keeps recent ones.
        File old = new File(MyETSetting.storagePath, "x_old.owv");
        File recent = new File(MyETSetting.storagePath, "x_new.owv");
        for (File f : new File[]{old, recent}) {
            // mkdirs first, because storagePath need not exist in a fresh sandbox and
            // createNewFile throws without its folder.
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        // 4 * 24 * 3600 * 1000L = 345,600,000 ms, so old is four days old. The L keeps the product
        // in long arithmetic.
        old.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        // The intent's data is an http invite link. The expected page is https, and the link's
        // last segment TOKEN42 must come back as ivkToken.
        host.grant().start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/a/b/c/invite/TOKEN42")));
        String url = host.url();
        // The default phone qualifiers give OS=AndroidPhone. Compare the tablet case below, which
        // expects OS=Android.
        assertTrue(url, url.startsWith("https://www.vendor.example/ElizaWeb/default_android.aspx?ContentProvider=&OS=AndroidPhone&Version=1.0"));
        // Locale.US must appear as en_US. HPort is Host's port and gcmid is the Firebase token.
        // The stub stores that token in preferences, so the app and this line read the same value.
        assertTrue(url, url.endsWith("&CultureName=en_US&ivkToken=TOKEN42&HPort=" + host.port
                + "&gcmid=" + FirebaseInstanceId.getInstance().getToken()));
        // The server must echo its port and this JVM's pid, because Robolectric runs the app in
        // the test's own process.
        assertEquals("<FlashGame APReturn=\"IS_ALIVE\" Port=\"" + host.port + "\" ProcessID=\""
                + ProcessHandle.current().pid() + "\" />", host.send("<FlashGame Action=\"IS_ALIVE\" />"));
        assertTrue(new File(MyETSetting.storagePath, "ASAS-jdb.hmm").isFile());
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void tabletAndSimplifiedChineseWithoutInvitation() {
        // The xlarge qualifier makes the device a tablet, which switches OS from AndroidPhone to
        // Android.
        org.robolectric.RuntimeEnvironment.setQualifiers("xlarge");
        // The Hans script subtag must be dropped, so zh-Hans-CN becomes CultureName=zh_CN.
        Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
        host.grant().start(new Intent(Intent.ACTION_MAIN));
        assertTrue(host.url(), host.url().contains("OS=Android&Version=1.0&CultureName=zh_CN&HPort="));
    }

    @Test
    public void permissionsAreExplainedThenRequested() {
        // launch is used here rather than grant().start, so the explanation dialog is shown before
        // any permission request.
        host.launch(new Intent(Intent.ACTION_MAIN));
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.label_runtime_permission_requst_description), shadowOf(explanation).getMessage());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // The activity must request exactly Host.PERMISSIONS, in that order.
        assertArrayEquals(Host.PERMISSIONS, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        host.grant();
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // The request code 199 and the all-granted results are fed back by hand, since Robolectric
        // shows no system permission dialog. After that the page must load.
        host.activity.onRequestPermissionsResult(199, Host.PERMISSIONS, granted);
        host.waitForPage();
    }

    @Test
    public void deniedPermissionsOfferTheSettingsPage() {
        host.launch(new Intent(Intent.ACTION_MAIN));
        // A single -1 (PERMISSION_DENIED) in the second place is enough to bring up the denial
        // dialog.
        host.activity.onRequestPermissionsResult(199, Host.PERMISSIONS, new int[]{0, -1, 0, 0});
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.label_exit), denied.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets the app's own package through a package: URI.
        assertEquals("package:com.valbelia", settings.getDataString());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackOrAsksToExit() {
        host.grant().start(new Intent(Intent.ACTION_MAIN));
        // The shadow WebView records no history from loadUrl, so entries are pushed by hand to let
        // the activity see a page it can go back from.
        shadowOf(host.activity.web_view).pushEntryToHistory(host.url());
        host.activity.web_view.loadUrl("http://www.vendor.example/ElizaWeb/Lesson.aspx");
        shadowOf(host.activity.web_view).pushEntryToHistory(host.url());
        // On Lesson.aspx with history behind it, back must call goBack once and not finish the
        // activity.
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(host.activity.web_view).getGoBackInvocations());
        assertFalse(host.activity.isFinishing());

        // On PersonalizedPage.aspx, back must ask to exit rather than go back, even though history
        // exists.
        host.activity.web_view.loadUrl("http://www.vendor.example/ElizaWeb/PersonalizedPage.aspx");
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to EXIT the program?", shadowOf(exit).getMessage());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(host.activity.isFinishing());
        // The controller is nulled after destroy; the activity is already destroyed here.
        host.controller.pause().stop().destroy();
        host.controller = null;
        // Poll for up to 5000 ms until a request fails with ConnectException, which means the
        // local server has closed. Any other error counts as not yet closed.
        host.until(() -> {
            try {
                host.request("<FlashGame Action=\"IS_ALIVE\" />");
                return false;
            } catch (ConnectException closed) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 5000);
    }

    @Test
    public void networkStateAndLostNetworkPage() {
        // Locale.TAIWAN is zh_TW, which selects the Chinese lost-network page checked below.
        Locale.setDefault(Locale.TAIWAN);
        host.grant().start(new Intent(Intent.ACTION_MAIN));
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. The broadcast makes the app's receiver log
        // isNetworkAvailable:false as the first NetworkActivity entry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        host.idle();
        assertEquals("isNetworkAvailable:false", ShadowLog.getLogsForTag("NetworkActivity").get(0).msg);
        String page = host.url();
        WebViewClient client = shadowOf(host.activity.web_view).getWebViewClient();
        // ERROR_TIMEOUT must leave the page as it was. Only ERROR_HOST_LOOKUP, below, switches to
        // the lost-network asset.
        client.onReceivedError(host.activity.web_view, WebViewClient.ERROR_TIMEOUT, "timeout", page);
        assertEquals(page, host.url());
        client.onReceivedError(host.activity.web_view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", page);
        assertEquals("file:///android_asset/lostNetwork.html", host.url());

        // The host is restarted under Locale.US to show that the English asset is chosen. The page
        // URL from the first host is reused as the failing URL.
        host.stop();
        Locale.setDefault(Locale.US);
        host = new Host().grant().start(new Intent(Intent.ACTION_MAIN));
        shadowOf(host.activity.web_view).getWebViewClient().onReceivedError(host.activity.web_view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", page);
        assertEquals("file:///android_asset/lostNetworkEN.html", host.url());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fileChooserPicksAnImage() throws Exception {
        host.grant().start(new Intent(Intent.ACTION_MAIN));
        Uri[] chosen = new Uri[1];
        // A one-slot array, because the lambda can only capture effectively final locals.
        ValueCallback<Uri> callback = uri -> chosen[0] = uri;
        Object chrome = shadowOf(host.activity.web_view).getWebChromeClient();
        // Called by reflection because openFileChooser(ValueCallback, String, String) is not a
        // public WebChromeClient method, so it cannot be called through the declared type.
        chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class).invoke(chrome, callback, "image/*", "");
        Intent pick = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // RESULT_OK hands the picked image's Uri to the callback.
        shadowOf(host.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, chosen[0]);
        // Cancelling must pass null. Since chosen[0] held the image just before, the null proves
        // this second call reached the callback.
        shadowOf(host.activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void paymentWithoutPlayBilling() {
        host.grant().start(new Intent(Intent.ACTION_MAIN));
        // The page's JavaScript bridge is registered under the name AndroidInterface.
        MyETJavaScriptInterface js = (MyETJavaScriptInterface) shadowOf(host.activity.web_view).getJavascriptInterface("AndroidInterface");
        // The arguments are a product id and a URL-encoded JSON string.
        host.bridge(() -> js.payment("lesson_pack", "%7B%22orderID%22%3A7%7D"));
        host.idle();
        // Instead of a purchase screen, the payment must end in this toast.
        assertEquals("In-app billing is not available", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
