/*
 * Drives the main screen under Robolectric after a registration made with serial 12345 and INN
 * 7707083893, and checks where each user action or network event leads: the register button, a
 * second registration followed by an incoming call, the back key, and a gateway change that fails
 * to register. setUp binds the service and opens the registered main screen before each test, and
 * tearDown stops the host after it. Dialog text is read from the shadow of the most recently shown
 * AlertDialog.
 */
package com.ip.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.widget.TextView;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.sms.AccountProfile;
import sip.client.ProviderHolder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity screen;

    @Before
    public void setUp() {
        AppHost.bindService();
        screen = AppHost.registered("12345", "7707083893").get();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Gives the latest dialog's title when title is true, else its message, or null when no dialog
     * has been shown; String.valueOf turns a missing title or message into the text null, so
     * callers compare a literal with equals.
     */
    private static String latestDialog(boolean title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(title ? shadowOf(dialog).getTitle() : shadowOf(dialog).getMessage());
    }

    @Test
    public void registerButtonReopensRegistrationPrefilledAndBackReturns() {
        screen.findViewById(R.id.start_register).performClick();
        // The button closes the main screen instead of laying the form over it.
        assertTrue(screen.isFinishing());
        RegisterActivity register = AppHost.open(RegisterActivity.class).get();
        // The form opened from the main screen starts filled with the registered serial and INN.
        assertEquals("12345", ((TextView) register.findViewById(R.id.serial)).getText().toString());
        assertEquals("7707083893", ((TextView) register.findViewById(R.id.inn)).getText().toString());

        register.onBackPressed();
        // Back from this form starts the main screen again.
        assertTrue(AppHost.nextStarted(MainActivity.class) != null);
    }

    @Test
    public void registeringAgainKeepsTheRegistrationForIncomingCalls() throws Exception {
        screen.findViewById(R.id.start_register).performClick();
        RegisterActivity register = AppHost.open(RegisterActivity.class).get();
        register.findViewById(R.id.register_button).performClick();
        assertTrue(AppHost.waitFor(register::isFinishing, 10000));
        MainActivity again = AppHost.open(MainActivity.class).get();
        // the replaced account's un-REGISTER has had its answer
        assertTrue(AppHost.waitFor(() -> AppHost.logged("Event: Unregistered"), 5000));

        // The call comes from a separate process; destroying it in finally keeps it from running
        // on after a failed wait.
        Process caller = AppHost.callFromProvider("312345");
        try {
            assertTrue(AppHost.waitFor(() -> AppHost.started(CallActivity.class), 10000));
        } finally {
            caller.destroy();
        }
        // The call screen is started without finishing the main screen.
        assertFalse(again.isFinishing());
    }

    @Test
    public void backDisconnectsAndReturnsToRegistration() {
        screen.onBackPressed();
        // The disconnecting message is already showing when back returns, before the screen
        // finishes.
        assertEquals("Отключаюсь...", latestDialog(false));
        assertTrue(AppHost.waitFor(screen::isFinishing, 10000));
        assertTrue(AppHost.nextStarted(RegisterActivity.class) != null);
    }

    @Test
    public void gatewayChangeRegistersAgainAndAFailureReturnsToRegistration() throws Exception {
        // A wrong password written into the account row makes any later registration fail, so only
        // a new registration can bring up the failure dialog.
        ContentValues wrongPassword = new ContentValues();
        wrongPassword.put("password", "0000000000");
        ((ProviderHolder) screen.getApplication()).getProvider().update(AccountProfile.ACCOUNT_URI, wrongPassword, null, null);
        ConnectivityManager connectivity = screen.getSystemService(ConnectivityManager.class);

        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHost.waitFor(() -> AppHost.logged("Event: Network"), 5000));
        // the same gateway: no new registration
        assertFalse(AppHost.waitFor(() -> AppHost.logged("Event: Register failed"), 1000));

        LinkProperties link = new LinkProperties();
        // a documentation address: only compared, never reached
        link.addRoute(new RouteInfo(InetAddress.getByName("192.0.2.1")));
        // A route through a new gateway makes the next broadcast a gateway change, so the app
        // registers again and the wrong password gets 403.
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHost.waitFor(() -> "Registration failed".equals(latestDialog(true)), 10000));
        assertEquals("403 - Forbidden", latestDialog(false));
        // the message stays up until the user closes it
        assertFalse(screen.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.pump();
        assertTrue(screen.isFinishing());
        assertTrue(AppHost.nextStarted(RegisterActivity.class) != null);
    }
}
