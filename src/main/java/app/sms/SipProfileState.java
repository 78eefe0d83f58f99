/*
 * Immutable snapshot of an account's accounts_status row, built by the service's
 * getSipProfileState. Code 200 with expires 300 is a registration lasting 300 seconds.
 */
package app.sms;

/**
 * An account's last registration result: its SIP status code and text, and the expiry in seconds
 * (0 when it is not registered).
 */
public class SipProfileState {
    private final int statusCode;
    private final String statusText;
    private final int expires;

    public SipProfileState(int statusCode, String statusText, int expires) {
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.expires = expires;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getExpires() {
        return expires;
    }
}
