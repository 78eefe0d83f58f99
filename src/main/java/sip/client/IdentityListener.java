package sip.client;

/**
 * Receives an identity string with a status code and text.
 */
public interface IdentityListener {
    void onIdentity(String identity, int statusCode, String text);
}
