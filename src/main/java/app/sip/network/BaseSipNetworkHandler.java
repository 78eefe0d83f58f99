/*
 * Subclasses decide which intents are sticky replays and may supply the gateway address; the base
 * keeps the last address seen in gatewayAddress and compares it on each broadcast.
 */
package app.sip.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.welrivel.service.ABTOSipService;

/**
 * Connectivity changes for the SIP service: each change that is not the sticky replay is reported
 * as event 10, and the accounts are registered again when the gateway address has changed.
 */
public abstract class BaseSipNetworkHandler extends BroadcastReceiver {
    protected final ABTOSipService service;
    protected final Context context;
    private String gatewayAddress;

    public BaseSipNetworkHandler(ABTOSipService service) {
        this.service = service;
        this.context = service.getContext();
        // Read at construction, so the first broadcast compares against the address at start.
        gatewayAddress = getGatewayAddress();
    }

    public abstract boolean isSticky(Intent intent);

    /** The current network's gateway address; "" when it is not known. */
    protected String getGatewayAddress() {
        return "";
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        if (isSticky(intent)) return;
        // No active network gives null: the type is sent as NONE and connected is false.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        Bundle data = new Bundle();
        data.putString("network_type", info != null ? info.getTypeName() : "NONE");
        data.putBoolean("is_connected", connected);
        service.sendEvent(10, data);
        String gateway = getGatewayAddress();
        // The address is stored even while disconnected; with the default getter both sides stay
        // empty, so only an overriding subclass triggers registration.
        if (!gateway.equals(gatewayAddress)) {
            gatewayAddress = gateway;
            if (connected) service.registerAccounts();
        }
    }
}
