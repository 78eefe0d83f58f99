package sip.client;

import java.util.EventListener;

/**
 * Receives a connected call's id together with its remote contact.
 */
public interface MessageListener extends EventListener {

	public void onMessage(int callId, String remoteContact);

}
