/*
 * Runs MyETView under Robolectric as an interactive console session. main runs this class's single
 * test through JUnitCore and exits with 0 or 1 depending on success. The test can queue a WAV file
 * as microphone input and start the activity from a main or a view intent, both taken from system
 * properties. Each standard-input line goes to perform, which calls the JavaScript bridge, a push
 * service, a receive broadcast or the back key. After every line, report prints what changed, and
 * the fields record what was already printed so that each toast, dialog, notification and purchase
 * request appears once.
 */
package com.valbelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.google.firebase.messaging.RemoteMessage;
import com.valbelia.fcm.MyETFirebaseMessagingService;
import com.valbelia.wxapi.WXEntryActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import wechat.WeChatOAuthServer;

/**
 * The start: Android is not here, so Robolectric hosts MyETView and this launcher plays the host's
 * part (see Host), prints the page URL and turns each line of standard input into a call that the
 * page or the system would make, until standard input ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Going through JUnitCore lets RobolectricTestRunner build the Android environment before run
     * executes, and the exit code reflects whether the test passed.
     */
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Built once per test instance and shared by run, perform and report.
     */
    private final Host host = new Host().device().grant();
    /**
     * Number of toasts already printed; report compares it with ShadowToast's running total.
     */
    private int toasts;
    /**
     * Compared by reference, so each posted Notification object is printed once across all
     * reports.
     */
    private final Set<Notification> notifications = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Last dialog printed; only a different latest dialog object is printed again.
     */
    private AlertDialog dialog;
    /**
     * Last purchase request already answered, so one request is never answered twice.
     */
    private ShadowActivity.IntentSenderRequest purchase;

    @Test
    public void run() throws Exception {
        // Points WXEntryActivity's static URL at the local WeChatOAuthServer before the activity
        // starts, so sign-in requests go to it.
        WXEntryActivity.WX_API_URL = new WeChatOAuthServer("MyET learner").url();
        // An empty wav property means no file; otherwise the file's bytes pass through Host.pcm
        // and are queued as microphone input before start.
        String wav = System.getProperty("wav", "");
        if (!wav.isEmpty())
            host.feed(Host.pcm(Files.readAllBytes(Paths.get(wav))));
        String link = System.getProperty("link", "");
        // With no link the activity starts as from the launcher (ACTION_MAIN); with one it starts
        // from a VIEW intent carrying that URI.
        host.start(link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        System.out.println("page: " + host.url());
        System.out.println("local server: http://127.0.0.1:" + host.port + "/");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // readLine is called through host.call, and the loop ends when it returns null at the end
        // of input.
        for (String line; (line = host.call(in::readLine)) != null; ) {
            try {
                perform(line.trim());
            } catch (Exception | AssertionError e) {
                System.out.println("error: " + e);
            }
            // report runs after failures too, because a failing command may already have started
            // activities or shown something.
            report();
        }
        host.stop();
    }

    private void perform(String line) throws Exception {
        // Splits on runs of spaces; rest is the line after the first word, so "fcm New lesson"
        // gives rest "New lesson". An empty line splits to one empty word and falls through to
        // default.
        List<String> words = Arrays.asList(line.split(" +"));
        String rest = line.substring(words.get(0).length()).trim();
        switch (words.get(0)) {
            case "js":
                // Gets the object the page sees as AndroidInterface and invokes each public method
                // that has the given name and argument count, passing the words as strings: "js
                // foo a b" calls foo("a", "b").
                Object bridge = shadowOf(host.activity.web_view).getJavascriptInterface("AndroidInterface");
                List<String> args = words.subList(2, words.size());
                for (Method m : bridge.getClass().getMethods())
                    if (m.getName().equals(words.get(1)) && m.getParameterCount() == args.size())
                        host.bridge(() -> Host.run(() -> m.invoke(bridge, args.toArray())));
                break;
            case "fcm":
                // Builds the messaging service and gives it a message whose data map has a single
                // key, message, set to rest.
                Robolectric.setupService(MyETFirebaseMessagingService.class).onMessageReceived(
                        new RemoteMessage("launcher", Collections.singletonMap("message", rest)));
                break;
            case "gcm":
                Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app.getPackageName());
                // message_type is set only when a third word follows. "gcm send_error" on its own
                // has two words, so it sends "send_error" as the message text instead.
                if (words.size() > 2 && words.get(1).matches("send_error|deleted_messages"))
                    intent.putExtra("message_type", words.get(1));
                else if (!rest.isEmpty())
                    intent.putExtra("message", rest);
                // With neither extra set, a bare "gcm" broadcasts an intent that carries only the
                // action and the package.
                host.app.sendOrderedBroadcast(intent, null);
                break;
            case "back":
                // Only a key-down event is delivered, straight to the activity's onKeyDown;
                // report's last line shows whether the activity finished.
                host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                break;
            default:
                System.out.println("calls: js METHOD ARG... | fcm TEXT | gcm [send_error|deleted_messages] [TEXT] | back");
        }
        // Lets work queued by the call run before report looks at the results.
        host.idle();
    }

    /** Prints what the app did, and plays Android's part for what it started. */
    private void report() {
        List<Intent> started = new ArrayList<>();
        // Polls host.route until signingIn is false, with 10000 as the limit. started keeps every
        // batch, so intents routed across several polls are all printed.
        host.until(() -> {
            started.addAll(host.route());
            return !host.signingIn();
        }, 10000);
        for (Intent intent : started)
            System.out.println("activity started: " + intent);
        // Robolectric keeps the last IntentSender request; the reference comparison with purchase
        // answers each new request once.
        ShadowActivity.IntentSenderRequest request = shadowOf(host.activity).getLastIntentSenderRequest();
        if (request != null && request != purchase) {
            purchase = request;
            System.out.println("Play purchase screen started");
            // takeResult supplies the result code and data intent, which go back to the activity
            // as if the purchase screen had returned.
            Object[] result = host.billing.takeResult();
            // The result is delivered on the UI thread, and idle lets the activity finish handling
            // it before the checks below.
            host.activity.runOnUiThread(() -> shadowOf(host.activity).callOnActivityResult(request.requestCode, (Integer) result[0], (Intent) result[1]));
            host.idle();
        }
        // The toast count only grows during a session; only the latest text is printed, so two
        // toasts from one command print one line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != dialog && latest != null) {
            dialog = latest;
            System.out.println("dialog: " + shadowOf(latest).getTitle() + " " + shadowOf(latest).getMessage());
        }
        // Every posted notification is scanned, and add returns false for those already printed.
        for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (notifications.add(n))
                System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
        // The URL is printed after every command, followed by "(finished)" once the activity is
        // finishing.
        System.out.println("page: " + host.url() + (host.activity.isFinishing() ? " (finished)" : ""));
    }
}
