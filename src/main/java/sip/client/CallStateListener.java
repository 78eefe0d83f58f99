package sip.client;

import java.util.EventListener;

/**
 * Reports call state text, duration in milliseconds and remote username.
 */
public interface CallStateListener extends EventListener {

	public void onCallState(int callId, String state, int durationInMillis, String remoteUsername);

}
