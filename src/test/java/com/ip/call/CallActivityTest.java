/*
 * Drives outgoing calls end to end. Each test registers, starts a call from the main screen and
 * waits for the call screen to connect through the provider script. It then checks the ringing
 * statuses, the call timer, in-call signalling, DTMF, the time limit and how each hangup is
 * recorded. A fresh service is bound before every test and destroyed after it.
 */
package com.ip.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.sms.PresenceState;
import sip.client.ProviderHolder;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private CallActivity screen;

    @Before
    public void setUp() {
        AppHost.bindService();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private void callFromMainScreen() {
        // "7707083893" passes the INN control-digit check, so registration can succeed.
        MainActivity main = AppHost.registered("12345", "7707083893").get();
        main.findViewById(R.id.start_audio_call).performClick();
        // The click queues the call screen's intent, and open takes it and sets the screen up.
        screen = AppHost.open(CallActivity.class).get();
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.caller_call_status)).getText().toString();
    }

    private void connect() {
        callFromMainScreen();
        // Allows up to 10 s of real time for the call to connect.
        assertTrue(AppHost.waitFor(() -> AppHost.connected(screen), 10000));
    }

    private int lastCallLogLocalHangup() {
        Cursor c = ((ProviderHolder) screen.getApplication()).getProvider()
                .query(PresenceState.CALL_LOG_URI, null, null, null, "_id DESC");
        try {
            assertTrue(c.moveToFirst());
            return c.getInt(c.getColumnIndexOrThrow("is_local_hangup"));
        } finally {
            // Closed in finally, so a failed assertion does not leave the cursor open.
            c.close();
        }
    }

    @Test
    public void outgoingCallRingsConnectsCountsAndHangsUpByTheButton() throws InterruptedException {
        connect();
        // SIP 100 Trying and 180 Ringing must both have arrived before the connect.
        assertTrue(AppHost.logged("status 100") && AppHost.logged("status 180"));
        // "Соединились" until the timer's first tick
        assertTrue(status().matches("Соединились|0:00"));
        // the timer counts the wall clock
        Thread.sleep(1100);
        // The sleep moves the real clock that the timer reads, and idling the looper by a second
        // then runs its pending tick, so the display reads 0:01 or 0:02.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(status(), status().matches("0:0[12]"));

        AppHost.click(screen, "Отбой");
        assertTrue(AppHost.waitFor(screen::isFinishing, 5000));
        assertTrue(AppHost.waitFor(() -> AppHost.logged("Event: Disconnect"), 5000));
        // 1 marks a hangup made on this side.
        assertEquals(1, lastCallLogLocalHangup());
    }

    @Test
    public void farEndInfoUpdateAndHangUpReachTheScreen() {
        connect();
        assertTrue(AppHost.waitFor(() -> AppHost.logged("Event: SIP INFO call") && AppHost.logged("Event: SIP UPDATE call"), 5000));
        // The far end ends the call on its own within 15 s.
        assertTrue(AppHost.waitFor(screen::isFinishing, 15000));
        // 0 marks a hangup that came from the far end.
        assertEquals(0, lastCallLogLocalHangup());
    }

    @Test
    public void dtmfIsReceivedAndSent() {
        connect();
        // The far end sends digit 5, which the screen shows as a toast.
        assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast("DTMF: 5"), 5000));
        assertTrue(AppHost.waitFor(() -> AppHost.logged("Event: SIP UPDATE call"), 5000));
        AppHost.click(screen, "1");
        AppHost.click(screen, "2");
        assertTrue(AppHost.waitFor(() -> {
            String sent = AppHost.read(AppHost.providerFile("callee-messages.log"));
            // The provider logs the DTMF it receives, and Signal=1 and Signal=2 are the two keys
            // pressed.
            return sent.contains("Signal=1") && sent.contains("Signal=2");
        }, 5000));
        // Ends the call without waiting; tearDown then destroys the service.
        AppHost.click(screen, "Отбой");
    }

    @Test
    public void trialHangsUpSixtySecondsAfterConnect() {
        connect();
        // Looper time is virtual, and 59 s in the call is still up.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertFalse(screen.isFinishing());
        // The 60th second runs the time-limit hangup.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(AppHost.waitFor(screen::isFinishing, 5000));
    }

    @Test
    public void backHangsUp() {
        connect();
        // The back key on a connected call ends the call rather than only leaving the screen.
        screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(AppHost.waitFor(screen::isFinishing, 5000));
    }
}
