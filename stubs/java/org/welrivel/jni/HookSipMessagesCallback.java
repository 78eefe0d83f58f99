/*
 * Both handlers have empty bodies here.
 */
package org.welrivel.jni;

/**
 * Stand-in for the native SIP engine's hook on INFO and UPDATE requests inside a call; the
 * engine calls it for each one that is not DTMF.
 */
public class HookSipMessagesCallback {
    public void on_info_received(int accId, int callId, pj_str_t body) {
    }

    /** txt is the whole request, body its message body. */
    public void on_update_received(int accId, int callId, pj_str_t txt, pj_str_t body) {
    }
}
