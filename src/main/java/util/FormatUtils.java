/*
 * Static helpers for screen input and display: digit checks for the serial and the INN, and
 * conversions from a SIP user name or contact back to the text a user sees.
 */
package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks and formats what the screens read and show.
 */
public final class FormatUtils {
    /** INN control-digit weights; the control digit at index n is checked with the last n. */
    private static final int[] INN_WEIGHTS = {3, 7, 2, 4, 10, 3, 5, 9, 4, 6, 8};
    /**
     * Used with find() rather than matches(), so the scheme may sit anywhere, for example inside
     * angle brackets; the user part stops at '@', '>' or ';'.
     */
    private static final Pattern CONTACT_USER = Pattern.compile("sips?:([^@>;]+)");

    private FormatUtils() {
    }

    /** A serial number is one or more digits. */
    public static boolean isValidSerial(String serial) {
        return serial != null && serial.matches("\\d+");
    }

    /** The SIP user name back to the serial: without the leading "3" that registration adds. */
    public static String formatSerial(String userName) {
        // "312345" gives "12345"; a name without the leading "3", or null, is returned unchanged.
        return userName != null && userName.startsWith("3") ? userName.substring(1) : userName;
    }

    /** An INN is 10 digits with one control digit, or 12 digits with two. */
    public static boolean isValidInn(String inn) {
        if (inn == null || !inn.matches("\\d{10}|\\d{12}")) return false;
        // For 12 digits, both control digits must hold: the eleventh is checked over the first ten
        // digits and the twelfth over the first eleven.
        return inn.length() == 10 ? innControl(inn, 9) : innControl(inn, 10) && innControl(inn, 11);
    }

    private static boolean innControl(String inn, int index) {
        int sum = 0;
        for (int i = 0; i < index; i++) {
            // Uses the last index entries of the weight table, so a 10-digit INN checked at index
            // 9 starts at weight 2. For "7707083893" the sum is 267, and 267 % 11 is 3, which
            // matches the last digit.
            sum += (inn.charAt(i) - '0') * INN_WEIGHTS[INN_WEIGHTS.length - index + i];
        }
        // The extra % 10 turns a remainder of 10 into a control digit of 0.
        return sum % 11 % 10 == inn.charAt(index) - '0';
    }

    /** The caller's user part of a SIP contact: "<sip:312345@host>" gives "312345". */
    public static String formatContact(String contact) {
        if (contact == null) return "";
        Matcher user = CONTACT_USER.matcher(contact);
        // Text with no sip: or sips: user part is shown as it came.
        return user.find() ? user.group(1) : contact;
    }
}
