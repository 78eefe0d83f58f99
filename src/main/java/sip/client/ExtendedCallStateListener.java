package sip.client;

/**
 * Call end callback that additionally reports the SIP packet.
 */
public interface ExtendedCallStateListener extends CallStateListener {
	void onExtendedCallState(int callId, String remoteContact, int statusCode, String statusText, String sipPacket);
}
