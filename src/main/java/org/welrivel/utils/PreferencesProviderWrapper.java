/*
 * Resolves SIP settings from the shared preferences store and falls back to per-key defaults held
 * in two static maps, one for text and one for booleans. Integer settings are kept and read as
 * text, then parsed, so their defaults live in the text map. resetAllDefaultValues copies both
 * maps into storage in one edit, overwriting whatever was stored under those keys.
 */
package org.welrivel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Typed access to the SIP settings, with the default of each key that SipConfiguration and the
 * SIP service read. Integers are kept as text, as setSignalingTransport writes them.
 */
public class PreferencesProviderWrapper extends PreferencesWrapper {
    /**
     * Filled once in the static block and only read after that; a key absent from both maps has no
     * default.
     */
    private static final Map<String, String> STRING_DEFAULTS = new HashMap<String, String>();
    private static final Map<String, Boolean> BOOLEAN_DEFAULTS = new HashMap<String, Boolean>();

    static {
        STRING_DEFAULTS.put("signaling_transport", "1");
        STRING_DEFAULTS.put("use_srtp", "0");
        // 0: the engine takes a free port
        STRING_DEFAULTS.put("network_udp_transport_port", "0");
        STRING_DEFAULTS.put("network_tcp_transport_port", "0");
        STRING_DEFAULTS.put("network_tls_transport_port", "0");
        STRING_DEFAULTS.put("user_agent", "IP Call");
        STRING_DEFAULTS.put("contact_details", "");
        STRING_DEFAULTS.put("contact_details_uri", "");
        BOOLEAN_DEFAULTS.put("useSipsScheme", true);
        BOOLEAN_DEFAULTS.put("use_digest", true);
        BOOLEAN_DEFAULTS.put("enable_auto_send_rtp_video", true);
        BOOLEAN_DEFAULTS.put("use_mwi", false);
        BOOLEAN_DEFAULTS.put("use_video", false);
        BOOLEAN_DEFAULTS.put("useMemoryVideoRenderer", false);
    }

    public PreferencesProviderWrapper(Context context) {
        super(context);
    }

    public boolean getPreferenceBooleanValue(String key) {
        // A key missing from the map falls back to false.
        Boolean value = BOOLEAN_DEFAULTS.get(key);
        return getPreferenceBooleanValue(key, value != null && value);
    }

    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public String getPreferenceStringValue(String key) {
        // For a key with neither a stored value nor a default, this returns null.
        return prefs.getString(key, STRING_DEFAULTS.get(key));
    }

    public void setPreferenceStringValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getPreferenceIntegerValue(String key) {
        // Throws NumberFormatException when the text is not an integer, or is null for a key
        // without a default; an unset "signaling_transport" gives 1.
        return Integer.parseInt(getPreferenceStringValue(key));
    }

    /** Stores the priority of a codec in a band, under codec_{name}_{band}. */
    public void setCodecPriority(String codecName, String band, String priority) {
        // The codec name is lower-cased, so PCMU with band "x" is stored under "codec_pcmu_x".
        setPreferenceStringValue("codec_" + codecName.toLowerCase() + "_" + band, priority);
    }

    /** Writes every default and marks the service as set up, so this runs on the first start only. */
    public void resetAllDefaultValues() {
        // One editor holds every key, so the defaults and the setup flag are applied together.
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : STRING_DEFAULTS.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Boolean> entry : BOOLEAN_DEFAULTS.entrySet()) {
            editor.putBoolean(entry.getKey(), entry.getValue());
        }
        editor.putBoolean("has_already_setup_service", true);
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply();
    }
}
