package sip.client;

/**
 * Adds the remote username to the timed event callback.
 */
public interface DetailedTimedEventListener extends TimedEventListener {
	
	 void onDetailedTimedEvent(int kind, String text, long countdown, String remoteUsername);

}
