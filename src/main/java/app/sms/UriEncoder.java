/*
 * Percent-encodes user names for SIP URIs with Android's Uri.encode, keeping the listed
 * characters.
 */
package app.sms;

import android.net.Uri;

public final class UriEncoder {
    private UriEncoder() {
    }

    /** Escapes the user part of a SIP URI, leaving the characters RFC 3261 allows there. */
    public static String encode(String user) {
        return Uri.encode(user, "&=+$,;?/");
    }
}
