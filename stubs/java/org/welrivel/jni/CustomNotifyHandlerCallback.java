/*
 * The handler's body is empty.
 */
package org.welrivel.jni;

/**
 * Stand-in for the native SIP engine's NOTIFY handler: called for each NOTIFY received, with the
 * sender, the Event package and the body.
 */
public class CustomNotifyHandlerCallback {
    public void on_notify_received(int accId, pj_str_t from, pj_str_t event, pj_str_t body) {
    }
}
