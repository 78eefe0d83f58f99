/*
 * A one-method listener; EventListener adds only a marker type and no further methods.
 */
package sip.client;

import java.util.EventListener;

/**
 * Receives the id of each call log row that the service adds.
 */
public interface CallLogListener extends EventListener {
	public void onCallLogAdded(long callLogId);
}
