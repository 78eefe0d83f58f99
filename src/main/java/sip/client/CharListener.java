package sip.client;

/**
 * Callback that receives a call id paired with a DTMF digit.
 */
public interface CharListener {
    void onChar(int callId, char digit);
}
