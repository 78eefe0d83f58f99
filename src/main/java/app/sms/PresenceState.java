/*
 * Holds static values set once from a Context and shared by the service and AccountProfile.
 */
package app.sms;

import android.content.Context;
import android.net.Uri;

/**
 * The provider's authority and its call-log URI, and the presence events' types.
 */
public final class PresenceState {
    /** Stays null until initialize has run. */
    public static String authority = null;
    public static Uri CALL_LOG_URI = null;

    /** The presence event's status_code indexes these by ordinal. */
    public enum SipEventType {
        /**
         * Indexed by ordinal: status_code 4 gives ACTIVE, so this order must not change.
         */
        NULL, SENT, ACCEPTED, PENDING, ACTIVE, TERMINATED, UNKNOWN
    }

    private PresenceState() {
    }

    public static void initialize(Context context) {
        if (authority == null) {
            // Package name plus .db; later calls keep the first value even with another context.
            authority = context.getPackageName() + ".db";
            CALL_LOG_URI = Uri.parse("content://" + authority + "/calllogs");
        }
    }
}
