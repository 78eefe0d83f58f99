package sip.client;

import java.util.EventListener;

/**
 * Receives a numeric message code together with its text.
 */
public interface MessageListener extends EventListener {

	public void onMessage(int msgCode, String msgText);

}
