package sip.client;

import java.util.EventListener;

/**
 * Delivers a received text message with its sender and the account it was sent to.
 */
public interface TripleStringListener extends EventListener {

	public void onStrings(String message, String from, String to);

}
