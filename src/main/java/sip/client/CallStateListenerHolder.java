package sip.client;

import app.sms.SmsMessage;

public interface CallStateListenerHolder {

	/**
	 * The listener parameter is typed as SmsMessage, not CallStateListener.
	 */
	public void setCallStateListener(SmsMessage listener);
}
