package sip.client;

/**
 * Delivers a call id with a provisional status code and the account id.
 */
public interface TimedStatusListener {
    void onTimedStatus(int callId, int statusCode, long accountId);
}
