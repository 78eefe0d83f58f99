package sip.client;

/**
 * Receives a call's ZRTP events: an error with its subcode, the secure state, and the SAS with
 * whether it was verified.
 */
public interface SipStatusListener {
    void onStatusChanged(int callId, int errorCode, int errorSubcode);

    void onFlagChanged(int callId, boolean secure);

    void onDetailChanged(int callId, String sas, boolean verified);
}
