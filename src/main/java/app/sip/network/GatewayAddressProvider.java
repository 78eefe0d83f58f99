/*
 * Finds the default gateway of the currently active network through ConnectivityManager link
 * properties and returns it as text, overriding the inherited lookup. The API level 23 target
 * matches getActiveNetwork.
 */
package app.sip.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;

import java.net.InetAddress;

import org.welrivel.service.ABTOSipService;

@TargetApi(23)
public class GatewayAddressProvider extends StickyIntentHandler {
    public GatewayAddressProvider(ABTOSipService abtoSipService) {
        super(abtoSipService);
    }

    // Returns the gateway of the active network's default route, or "" if there is none
    @Override
    protected String getGatewayAddress() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network currentNetwork = cm.getActiveNetwork();
        if (currentNetwork == null) return "";

        LinkProperties props = cm.getLinkProperties(currentNetwork);

        // No link properties for the network also means no gateway can be found.
        if (props == null) return "";

        for (RouteInfo route : props.getRoutes()) {
            if (route.isDefaultRoute()) {
                InetAddress gatewayAddr = route.getGateway();
                if (gatewayAddr != null) return gatewayAddr.getHostAddress();
            }
        }
        return "";
    }
}
