/*
 * Tests the SIP layer directly, with no screens: persisted settings, accounts, stored messages,
 * logging, and the engine's start, audio control and shutdown. setUp takes the manager and its
 * settings from the Robolectric application; tearDown stops the host and sets logging back to
 * DEBUG without a file, so a test that changes logging doesn't leave that change for the rest.
 */
package sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import com.ip.call.AppHost;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.sms.SmsMessage;
import org.welrivel.utils.Log;
import org.welrivel.utils.codec.Codec;

@RunWith(RobolectricTestRunner.class)
public class SipLayerTest {
    private SipApplication app;
    private SipServiceManager manager;
    private SipConfiguration settings;

    @Before
    public void setUp() {
        app = (SipApplication) RuntimeEnvironment.getApplication();
        manager = app.getService();
        settings = manager.getAppSettings();
    }

    @After
    public void tearDown() {
        AppHost.stop();
        SipConfiguration.configureLogging(android.util.Log.DEBUG, false);
    }

    @Test
    public void settingsAreStoredReadBackAndDefaultsWrittenOnce() {
        assertEquals(SipConfiguration.Transport.UDP, settings.getSignalingTransport());
        assertFalse(settings.isSrtpEnabled());
        settings.setSignalingTransport(SipConfiguration.Transport.TCP);
        settings.setSrtpEnabled(true);
        settings.setTransportPort(5080);
        settings.setCodecPriority(Codec.PCMU, SipConfiguration.narrowBandCodec, (short) 5);

        // A second SipConfiguration over the same application reads the values back, so they were
        // stored, not just held by the first object.
        SipConfiguration again = new SipConfiguration(app);
        assertEquals(SipConfiguration.Transport.TCP, again.getSignalingTransport());
        assertTrue(again.isSrtpEnabled());
        // The port is found under the TCP key, the transport having been set to TCP before it.
        assertEquals(5080, again.getPreferences().getPreferenceIntegerValue("network_tcp_transport_port"));
        // A codec's priority is stored as a string under a key for its codec and band.
        assertEquals("5", again.getPreferences().getPreferenceStringValue("codec_pcmu_nb"));
    }

    @Test
    public void accountsAreAddedReplacedAndRead() {
        assertEquals(-1, manager.getCurrentAccountId());
        long first = settings.addAccount("example.com:5060", "", "31", "a", null, "", 0, true, false);
        long second = settings.addAccount("example.org", "", "32", "b", null, "", 0, true, false);
        // The first account added stays current after another is added.
        assertEquals(first, manager.getCurrentAccountId());
        assertEquals("example.com:5060", settings.getAccountDomain(first));
        assertEquals("32", settings.getAccount(second).userName);
        assertEquals("b", settings.getAccount(second).getPassword());
        // A domain that doesn't parse is refused with -1.
        assertEquals(-1, settings.addAccount("not a domain", "", "33", "c", null, "", 300, true, false));

        // Replacing all removes both earlier accounts and makes the new one current.
        long only = settings.addAccountReplacingAll("sip.provider.example", "proxy.example:5060", "34", "d", null, "", 300, false);
        assertNull(settings.getAccount(first));
        assertNull(settings.getAccount(second));
        assertEquals(only, manager.getCurrentAccountId());
        // A proxy without a scheme is given sip:, while one with sips: is kept as it is, as the
        // next account shows; the account id is the user at the domain in angle brackets.
        assertEquals("sip:proxy.example:5060", settings.getAccount(only).proxies[0]);
        assertEquals("<sip:34@sip.provider.example>", settings.getAccount(only).accId);
        long secure = settings.addAccount("example.net", "sips:proxy.example:5061", "35", "e", null, "", 0, true, false);
        assertEquals("sips:proxy.example:5061", settings.getAccount(secure).proxies[0]);
    }

    @Test
    public void storedMessagesAreReadBack() {
        SmsMessage.initUris(app);
        Uri row = app.getProvider().insert(SmsMessage.messagesUri,
                new SmsMessage("31", "32", "32", "hello", "text/plain", 1000L, 1, "<sip:31@example.com>").toContentValues());
        assertEquals("hello", manager.getMessage(ContentUris.parseId(row)).getBody());
        assertNull(manager.getMessage(ContentUris.parseId(row) + 1));
    }

    @Test
    public void loggingFollowsItsLevelAndFile() {
        // At WARN the debug line is dropped, and the warning is both logged and written to sip.log
        // in the files directory as W/tag: text.
        SipConfiguration.configureLogging(android.util.Log.WARN, true);
        Log.d("LogTest", "hidden");
        Log.w("LogTest", "shown");
        assertEquals(1, ShadowLog.getLogsForTag("LogTest").size());
        assertTrue(AppHost.read(new File(app.getFilesDir(), "sip.log")).contains("W/LogTest: shown"));
    }

    @Test
    public void engineStartsStopsOnPowerOffAndControlsAudio() throws Exception {
        AppHost.bindService();
        manager.initialize(true);
        // initialize is not taken to finish at once, so the test waits up to 5 s for it.
        assertTrue(AppHost.waitFor(manager::isInitialized, 5000));
        manager.setSpeakerphoneOn(true);
        manager.setMicrophoneMute(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The speaker and mute calls reach the platform's AudioManager.
        assertTrue(audio.isSpeakerphoneOn() && audio.isMicrophoneMute());

        // the application's manager again, with no second set of receivers
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // getInstance for the application gives back the manager it already has, and the receiver
        // count shows no receivers were registered a second time.
        assertEquals(manager, SipServiceManager.getInstance(app));
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        // The shutdown broadcast stops the engine and records the quit in the default preferences
        // file, which Android names after the package with _preferences.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        AppHost.pump();
        assertFalse(manager.isInitialized());
        assertTrue(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean("has_been_quit", false));
    }
}
