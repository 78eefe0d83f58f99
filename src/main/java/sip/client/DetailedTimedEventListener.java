package sip.client;

/**
 * Adds the SIP packet to the timed event callback.
 */
public interface DetailedTimedEventListener extends TimedEventListener {
	
	 void onDetailedTimedEvent(int callId, String remoteContact, long accountId, String sipPacket);

}
