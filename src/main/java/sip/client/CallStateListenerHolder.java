package sip.client;

import app.sms.SmsMessage;

public interface CallStateListenerHolder {

	/**
	 * Called with the message whose status changed.
	 */
	public void setCallStateListener(SmsMessage message);
}
