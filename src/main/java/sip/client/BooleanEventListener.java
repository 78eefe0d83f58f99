/*
 * Callback interface that receives a boolean value together with a text string.
 */
package sip.client;

public interface BooleanEventListener {
    void onBooleanEvent(boolean value, String text);
}
