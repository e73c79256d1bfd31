/*
 * Checks that push messages, whether from the Firebase service or from the receive broadcast,
 * become notifications that open MyETView. It also checks that CommonUtilities.displayMessage
 * reaches registered receivers. A further test checks that choices made on the settings screen are
 * stored and then loaded into MyETSetting by the next launch. Notifications are read from
 * Robolectric's NotificationManager shadow, and the main looper is idled after each broadcast so
 * receivers have run before the asserts.
 */
package com.valbelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AudioEffect;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.firebase.messaging.RemoteMessage;
import com.valbelia.fcm.MyETFirebaseMessagingService;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages (jobs 26 to 28) and the settings screen (job 25). */
@RunWith(RobolectricTestRunner.class)
public class PushAndSettingsTest {
    Context app = RuntimeEnvironment.getApplication();

    /**
     * Every notification posted so far in this test, as recorded by Robolectric's shadow.
     */
    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    void assertNotification(String text) {
        // Looks only at the first notification: it must have the fixed title string, the given
        // text, and a content intent aimed at MyETView.
        Notification n = notifications().get(0);
        assertEquals(app.getString(R.string.gcm_notify_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MyETView.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void fcmMessagePostsANotification() {
        Robolectric.setupService(MyETFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("message", "New lesson")));
        assertNotification("New lesson");
    }

    @Test
    public void gcmBroadcastPostsNotificationsForMessagesOnly() {
        // Each broadcast below copies this base intent, so extras from one broadcast never carry
        // into the next.
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Carries only a from extra and no message, so no notification may appear.
        app.sendOrderedBroadcast(new Intent(receive).putExtra("from", "gcm"), null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
        app.sendOrderedBroadcast(new Intent(receive).putExtra("message", "Class at 8"), null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotification("Class at 8");
        // With message_type deleted_messages, only the fixed text prefix is checked; the count
        // shown after it is not.
        app.sendOrderedBroadcast(new Intent(receive).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"), null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(notifications().get(0).extras.getString(Notification.EXTRA_TEXT).startsWith("Deleted messages on server: "));
    }

    @Test
    public void displayMessageReachesItsReceivers() {
        // A one-slot array lets the anonymous receiver pass the value back to the test method.
        String[] got = new String[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
            }
        }, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION), Context.RECEIVER_EXPORTED);
        CommonUtilities.displayMessage(app, "registered");
        // The broadcast is delivered on the main looper, so got[0] is still null until the looper
        // is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("registered", got[0]);
    }

    @Test
    public void settingsAreKeptAndReadAtTheNextStart() {
        // Registers AGC as an available audio effect before the screen is built; the asserts show
        // AGC enabled and checked, while noise suppression is disabled and labelled unsupported.
        Host.effect(AudioEffect.EFFECT_TYPE_AGC);
        MyETViewSettings settings = Robolectric.buildActivity(MyETViewSettings.class).setup().get();
        Switch agc = settings.findViewById(R.id.switch1);
        Switch ns = settings.findViewById(R.id.switch2);
        assertTrue(agc.isEnabled() && agc.isChecked());
        assertEquals(app.getString(R.string.label_switch_settings_audiofx_agc), agc.getText().toString());
        assertFalse(ns.isEnabled() || ns.isChecked());
        assertEquals(app.getString(R.string.label_switch_settings_audiofx_ns_not_supported), ns.getText().toString());
        // The click turns AGC off. The spinner starts at position 2, position 4 is then chosen,
        // and idling delivers the selection callback.
        agc.performClick();
        Spinner spinner = settings.findViewById(R.id.spinner1);
        assertEquals(2, spinner.getSelectedItemPosition());
        spinner.setSelection(4);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The statics are first set to other values, so the asserts after launch pass only if the
        // launch reads back the stored settings.
        MyETSetting.settings_enable_automatic_gain_control = true;
        MyETSetting.setSettings_recoder_mode(AudioSource.MIC);
        // A fresh launch of MyETView loads the saved choices into MyETSetting: AGC off, noise
        // suppression on, and position 4 read back as VOICE_RECOGNITION.
        Host host = new Host().launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(MyETSetting.settings_enable_automatic_gain_control);
        assertTrue(MyETSetting.settings_enable_noise_suppressor);
        assertEquals(AudioSource.VOICE_RECOGNITION, MyETSetting.getSettings_recoder_mode());
        host.stop();
    }
}
