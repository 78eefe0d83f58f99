/*
 * Callback that receives an int id paired with a text string.
 */
package sip.client;

public interface IdTextListener {
    void onIdText(int id, String text);
}
