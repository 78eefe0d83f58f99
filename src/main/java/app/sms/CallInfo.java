/*
 * Holds one call's mutable state for the service: callState follows the engine, ended flips once
 * and stays set, and connectTime stays 0 until the call is confirmed.
 */
package app.sms;

/**
 * A call as the SIP service lists it: its engine id, its state (the engine's, 2 incoming and
 * 3 early being the ones that can be answered) and whether it has ended.
 */
public class CallInfo {
    private final int callId;
    private int callState;
    private boolean ended;
    public final String remoteContact;
    public final long accountId;
    public final boolean incoming;
    /**
     * Taken when the object is created, which is when the call is recorded; it becomes the call
     * log's date.
     */
    public final long startTime = System.currentTimeMillis();
    public long connectTime;

    public CallInfo(int callId, int callState, String remoteContact, long accountId, boolean incoming) {
        this.callId = callId;
        this.callState = callState;
        this.remoteContact = remoteContact;
        this.accountId = accountId;
        this.incoming = incoming;
    }

    public int getCallId() {
        return callId;
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded() {
        ended = true;
    }
}
