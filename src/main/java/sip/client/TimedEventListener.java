package sip.client;

import java.util.EventListener;

/**
 * Reports an event kind, its text and a countdown value.
 */
public interface TimedEventListener extends EventListener {
	
	 void onTimedEvent(int kind, String text, long countdown);

}
