package sip.client;

/**
 * Receives per-account status changes, flag toggles and detail updates.
 */
public interface SipStatusListener {
    void onStatusChanged(int accountId, int state, int statusCode);

    void onFlagChanged(int accountId, boolean added);

    void onDetailChanged(int status, String text, boolean added);
}
