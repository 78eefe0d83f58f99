package sip.client;

import java.util.EventListener;

/**
 * Registration events keyed by account id: a failure's code with reason (onCallEvent), registered
 * (onCallConnected) and unregistered (onCallDisconnected).
 */
public interface CallLifecycleListener extends EventListener {

	public void onCallEvent(long accountId, int code, String reason);

	public void onCallConnected(long accountId);

	public void onCallDisconnected(long accountId);
}
