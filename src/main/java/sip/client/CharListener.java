package sip.client;

/**
 * Callback that receives an integer code paired with a character.
 */
public interface CharListener {
    void onChar(int code, char ch);
}
