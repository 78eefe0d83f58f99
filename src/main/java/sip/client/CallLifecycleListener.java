package sip.client;

import java.util.EventListener;

/**
 * Call events keyed by message id: code with reason, connect, disconnect.
 */
public interface CallLifecycleListener extends EventListener {

	public void onCallEvent(long messageId, int code, String reason);

	public void onCallConnected(long messageId);

	public void onCallDisconnected(long messageId);
}
