/*
 * Callback receiving a username with a presence event type and status text.
 */
package sip.client;

import app.sms.PresenceState;

public interface ExternalStatusListener {
    void onExternalStatus(String username, PresenceState.SipEventType state, String status);
}
