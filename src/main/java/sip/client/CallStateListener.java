package sip.client;

import java.util.EventListener;

/**
 * Reports a call's end: its remote contact and the final status code and text.
 */
public interface CallStateListener extends EventListener {

	public void onCallState(int callId, String remoteContact, int statusCode, String statusText);

}
