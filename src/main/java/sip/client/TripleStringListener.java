package sip.client;

import java.util.EventListener;

/**
 * Delivers one main string and two extra strings.
 */
public interface TripleStringListener extends EventListener {

	public void onStrings(String mainString, String extraString1, String extraString2);

}
