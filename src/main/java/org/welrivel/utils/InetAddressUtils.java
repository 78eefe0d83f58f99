/*
 * Decides whether text is an IPv4 address by matching the whole string against one fixed pattern;
 * null gives false.
 */
package org.welrivel.utils;

import java.util.regex.Pattern;

public final class InetAddressUtils {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private InetAddressUtils() {
    }

    /** True for a dotted-quad IPv4 address such as "192.0.2.1". */
    public static boolean isIPv4Address(String address) {
        return address != null && IPV4.matcher(address).matches();
    }
}
