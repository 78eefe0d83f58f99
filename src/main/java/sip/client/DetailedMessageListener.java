package sip.client;

/**
 * Adds an extra text field to the basic message callback.
 */
public interface DetailedMessageListener extends MessageListener {

	public void onDetailedMessage(int msgCode, String msgText, String extraText);

}
