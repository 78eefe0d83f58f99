/*
 * Holds three fixed integer identifiers as static constants.
 */
package resources;

public final class ResourceIds {
    public static final int firstResId = 2131230810;

    public static final int secondResId = 2131230870;

    public static final int thirdResId = 2131230910;

}
