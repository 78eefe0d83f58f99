/*
 * Tests the registration form under Robolectric: validation of the serial and of the field that
 * takes an INN or a purchase date, a successful registration that opens the main screen, the two
 * kinds of failure dialog, and what Back and Up do to the SIP engine. open builds the activity
 * from an optional intent and looks up the two fields, so it must run before register, engine or
 * errorDialogMessage.
 */
package com.ip.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welrivel.service.ABTOSipService;

import app.sms.SipProfileState;
import sip.client.SipApplication;
import sip.client.SipServiceManager;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private ABTOSipService service;
    private RegisterActivity screen;
    private EditText serial;
    private EditText inn;

    @Before
    public void setUp() {
        service = AppHost.bindService();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        AppHost.pump();
        serial = screen.findViewById(R.id.serial);
        inn = screen.findViewById(R.id.inn);
    }

    private void register(String serialText, String innText) {
        serial.setText(serialText);
        inn.setText(innText);
        // Old errors are cleared before the click, so an error read afterwards was set by this
        // attempt; without this a stale error could pass the next assertion.
        serial.setError(null);
        inn.setError(null);
        screen.findViewById(R.id.register_button).performClick();
    }

    private SipServiceManager engine() {
        return ((SipApplication) screen.getApplication()).getService();
    }

    /**
     * Waits up to 10 s for a dialog with the connection-error title and returns its message; the
     * test fails if none appears.
     */
    private String errorDialogMessage() {
        assertTrue(AppHost.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && "Ошибка подключения".equals(String.valueOf(shadowOf(dialog).getTitle()));
        }, 10000));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void registrationOpensTheMainScreenWithTheSerial() throws Exception {
        open(null);
        register("12345", "7707083893");
        assertTrue(AppHost.waitFor(screen::isFinishing, 10000));
        // The engine's state for the current account holds the final REGISTER status and the
        // expiry the registrar granted.
        SipProfileState state = engine().getSipProfileState(engine().getCurrentAccountId());
        assertEquals(200, state.getStatusCode());
        // the provider grants less than the 3600 s asked for
        assertEquals(1800, state.getExpires());
        MainActivity main = AppHost.open(MainActivity.class).get();
        assertEquals("12345", ((TextView) main.findViewById(R.id.serial_view)).getText().toString());
    }

    @Test
    public void fieldErrorsStopRegistrationAndAPurchaseDateRegisters() {
        open(null);
        // Each bad value leaves an error on its field and no account in the engine, as the -1
        // further down shows.
        register("12a45", "7707083893");
        assertEquals("Неверный серийный номер", String.valueOf(serial.getError()));
        register("12345", "7707083894");
        assertEquals("Ошибка при вводе ИНН", String.valueOf(inn.getError()));
        register("12345", "500100732258");
        assertEquals("Ошибка при вводе ИНН", String.valueOf(inn.getError()));
        // Eight digits are taken as a purchase date; 31022010, 31121998 and 01012050 are all
        // refused, while 15062010 is accepted further down.
        register("12345", "31022010");
        assertEquals("Ошибка в дате покупки", String.valueOf(inn.getError()));
        register("12345", "31121998");
        assertEquals("Ошибка в дате покупки", String.valueOf(inn.getError()));
        register("12345", "01012050");
        assertEquals("Ошибка в дате покупки", String.valueOf(inn.getError()));
        assertEquals(-1, engine().getCurrentAccountId());

        // A valid purchase date registers like an INN and leaves the field without an error.
        register("54321", "15062010");
        assertNull(inn.getError());
        assertTrue(AppHost.waitFor(screen::isFinishing, 10000));
    }

    @Test
    public void forbiddenShowsTheSupportMessage() {
        open(null);
        // The form accepts this INN; the dialog for the refusal that follows names the support
        // address.
        register("12345", "500100732259");
        assertTrue(errorDialogMessage().contains("support@provider.example"));
    }

    @Test
    public void anotherFailureShowsCodeAndReason() {
        open(null);
        Bundle failure = new Bundle();
        failure.putLong("acc_id", 1);
        failure.putInt("status_code", 408);
        failure.putString("status_text", "Request Timeout");
        // The event goes straight to the service, so a 408 needs no SIP traffic; the message joins
        // code and reason with a dash.
        service.sendEvent(6, failure);
        assertEquals("408 - Request Timeout", errorDialogMessage());
    }

    @Test
    public void backDestroysTheEngineAndCloses() {
        open(null);
        assertTrue(engine().isInitialized());
        // Back from the top-level form destroys the engine that opening it had started, and closes
        // the form.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertFalse(engine().isInitialized());
    }

    @Test
    public void upInChildModeReturnsToTheMainScreen() {
        // With the child extra the form counts as opened from the main screen: Up returns there
        // and the engine keeps running.
        open(new Intent().putExtra("child", true));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertTrue(AppHost.nextStarted(MainActivity.class) != null);
        assertTrue(engine().isInitialized());
    }
}
