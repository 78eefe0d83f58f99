/*
 * Callback with no arguments, invoked to signal that an event occurred.
 */
package sip.client;

public interface EmptyEventListener {
    void onEvent();
}
