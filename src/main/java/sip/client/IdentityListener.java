package sip.client;

/**
 * Receives an identity string with a progress value and text.
 */
public interface IdentityListener {
    void onIdentity(String identity, int progress, String text);
}
