package sip.client;

import java.util.EventListener;

/**
 * Reports an incoming call: its id, the remote contact and the account id.
 */
public interface TimedEventListener extends EventListener {
	
	 void onTimedEvent(int callId, String remoteContact, long accountId);

}
