package com.ip.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private RegisterActivity screen;

    @Before
    public void setUp() {
        AppHost.bindService();
        screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        AppHost.pump();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private void register(String serial, String inn) {
        ((EditText) screen.findViewById(R.id.serial)).setText(serial);
        ((EditText) screen.findViewById(R.id.inn)).setText(inn);
        screen.findViewById(R.id.register_button).performClick();
    }

    private String errorDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Ошибка подключения".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void registrationOpensTheMainScreenWithTheSerial() {
        register("12345", "7707083893");
        assertTrue(AppHost.waitFor(screen::isFinishing, 10000));
        MainActivity main = AppHost.open(MainActivity.class).get();
        assertEquals("12345", ((TextView) main.findViewById(R.id.serial_view)).getText().toString());
    }

    @Test
    public void wrongInnShowsTheSupportMessage() {
        register("12345", "500100732259");
        assertTrue(errorDialogMessage().contains("support@provider.example"));
    }
}
