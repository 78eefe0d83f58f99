/*
 * Callback that receives a single message string, with nothing else attached.
 */
package sip.client;

public interface MessageTextListener {
    void onText(String message);
}
