/*
 * All handlers are empty here; events do nothing unless a subclass overrides them.
 */
package org.welrivel.jni;

/**
 * Stand-in for the native SIP engine's callback for registration, call and DTMF events. The
 * engine calls it from its own thread. Call states are those of pjsua.PJSIP_INV_STATE_*.
 */
public class Callback {
    /** A final REGISTER result; expires is 0 after an un-REGISTER or a failure. */
    public void on_reg_state(int accId, int code, String reason, int expires) {
    }

    public void on_incoming_call(int accId, int callId, String remoteContact) {
    }

    public void on_call_state(int callId, int state, int code, String reason) {
    }

    public void on_dtmf_digit(int callId, int digit) {
    }
}
