/*
 * Callback taking a long id plus a text and an extra string.
 */
package sip.client;

public interface IdentifiedEventListener {
    void onIdentifiedEvent(long id, String text, String extra);
}
