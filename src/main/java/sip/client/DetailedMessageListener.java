package sip.client;

/**
 * Adds the SIP packet to the basic message callback.
 */
public interface DetailedMessageListener extends MessageListener {

	public void onDetailedMessage(int callId, String remoteContact, String sipPacket);

}
