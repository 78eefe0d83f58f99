/*
 * Drives incoming calls from the provider script to a registered user. The service starts the call
 * screen, and each test ends that call a different way: it answers by the screen's button, by the
 * notification's action, by starting the screen with answer extras or by a headset button, or it
 * rejects the call. setUp registers and keeps the main screen's controller, so a test can send
 * that screen to the background. tearDown destroys the service and waits for the caller process to
 * end.
 */
package com.ip.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sip.client.SipApplication;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private ActivityController<MainActivity> main;
    private Process caller;

    @Before
    public void setUp() {
        AppHost.bindService();
        main = AppHost.registered("12345", "7707083893");
    }

    @After
    public void tearDown() throws InterruptedException {
        AppHost.stop();
        // The caller process gets up to 10 s to end on its own before it is killed.
        if (caller != null && !caller.waitFor(10, TimeUnit.SECONDS)) caller.destroyForcibly();
    }

    /** A caller at the provider calls; returns the intent that opens the call screen. */
    private Intent ring() throws IOException {
        // "312345" is the serial "12345" with the leading "3" that FormatUtils.formatSerial
        // strips.
        caller = AppHost.callFromProvider("312345");
        // Waits until the head of the started-activity queue is the call screen.
        assertTrue(AppHost.waitFor(() -> AppHost.started(CallActivity.class), 10000));
        // Peeked, not taken, so open can still consume the same intent.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    @Test
    public void incomingCallShowsTheCallerAndIsAnsweredByItsButton() throws IOException {
        ring();
        CallActivity screen = AppHost.open(CallActivity.class).get();
        assertEquals("Входящий вызов", ((TextView) screen.findViewById(R.id.caller_call_status)).getText().toString());
        assertEquals("777", ((TextView) screen.findViewById(R.id.caller_call_sub_status)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incoming_call_layout).getVisibility());

        // "Ответить" is the answer button's label.
        AppHost.click(screen, "Ответить");
        assertTrue(AppHost.waitFor(() -> AppHost.connected(screen), 5000));
        assertTrue(AppHost.waitFor(() -> AppHost.logged("Event: SIP NOTIFY"), 5000));
        // The far end ends the answered call within 5 s.
        assertTrue(AppHost.waitFor(screen::isFinishing, 5000));
    }

    @Test
    public void inTheBackgroundTheNotificationAnswers() throws IOException {
        // Stopping the only started activity leaves none started before the call arrives.
        main.pause().stop();
        ring();
        // The call screen is opened from the service's intent before the notification is looked
        // up.
        AppHost.open(CallActivity.class);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Taking the intent out of the notification's PendingIntent lets the test launch exactly
        // what a tap would launch.
        Intent action = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

        // Opening that intent must answer the call without any click.
        CallActivity answered = Robolectric.buildActivity(CallActivity.class, action).setup().get();
        assertTrue(AppHost.waitFor(() -> AppHost.connected(answered), 5000));
    }

    @Test
    public void screenStartedByTheServiceAnswersAfterTheEngineInit() throws IOException {
        // The copy keeps the ring intent's call id and contact and adds the extras that make the
        // screen answer once the engine is ready.
        Intent intent = new Intent(ring()).putExtra("STARTED_BY_SDK_SERVICE", true).putExtra("KEY_PICK_UP_AUDIO", true);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        assertTrue(AppHost.waitFor(() -> AppHost.connected(screen), 5000));
    }

    @Test
    public void headsetButtonAnswersWhileAudioFocusFollowsTheCall() throws IOException {
        ring();
        CallActivity screen = AppHost.open(CallActivity.class).get();
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // While the call rings, the last focus request is the ringtone kind.
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes().getUsage());

        // A headset hook key-down inside a media button broadcast answers the call.
        screen.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertTrue(AppHost.waitFor(() -> AppHost.connected(screen), 5000));
        // Once the call is connected, focus has switched to voice communication.
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION,
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes().getUsage());

        assertTrue(AppHost.waitFor(screen::isFinishing, 5000));
        // When the call ends, the focus given back is the voice kind, matching the pairing of
        // focus and unFocus calls.
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION,
                shadowOf(audio).getLastAbandonedAudioFocusRequest().getAudioAttributes().getUsage());
    }

    @Test
    public void rejectedCallIsEndedWithBusy() throws Exception {
        // The call id travels in the intent that opens the call screen.
        int callId = ring().getIntExtra("call_id", -1);
        CallActivity screen = AppHost.open(CallActivity.class).get();
        ((SipApplication) screen.getApplication()).getService().rejectCall(callId);
        assertTrue(AppHost.waitFor(screen::isFinishing, 5000));
        // 486 is SIP Busy Here, the reply sent for the rejected call.
        assertTrue(AppHost.logged("with status 486"));
    }
}
