/*
 * Ignores the intent and reports it as sticky only while the inherited isInitialStickyBroadcast
 * says so.
 */
package app.sip.network;

import android.annotation.TargetApi;
import android.content.Intent;

import org.welrivel.service.ABTOSipService;

@TargetApi(5)
public class StickyIntentHandler extends BaseSipNetworkHandler {
    public StickyIntentHandler(ABTOSipService abtoSipService) {
        super(abtoSipService);
    }

    @Override
    public boolean isSticky(Intent intent) {
        return isInitialStickyBroadcast();
    }
}
