package sip.client;

/**
 * Call state callback that additionally reports the remote domain.
 */
public interface ExtendedCallStateListener extends CallStateListener {
	void onExtendedCallState(int callId, String state, int durationInMillis, String remoteUsername, String remoteDomain);
}
