package sip.client;

/**
 * Call transfer events: a request to transfer a call to a target, and the transfer's status code
 * and text.
 */
public interface NotificationListener {
	void onNotify(int callId, String target);
    void onNotifyDetailed(int callId, int statusCode, String statusText);
}
