/*
 * Forwards headset-hook presses to the SIP service held in a static field, which setService fills
 * and clears.
 */
package media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.welrivel.service.ABTOSipService;

/**
 * The headset button while the SIP service holds audio focus: a press answers the ringing call or
 * hangs up the current one.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
    /** The SIP service while it holds audio focus, else null. */
    private static Context service;

    public static void setService(Context context) {
        service = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Acts on key-down only, so one press is not handled twice through its up event; a null or
        // other service ignores the press.
        if (service instanceof ABTOSipService && key != null
                && key.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK && key.getAction() == KeyEvent.ACTION_DOWN) {
            ((ABTOSipService) service).onHeadsetButton();
        }
    }
}
