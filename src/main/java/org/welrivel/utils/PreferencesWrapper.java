/*
 * Opens the private preferences file named after the package plus "_preferences" and lets
 * subclasses read and edit it through prefs.
 */
package org.welrivel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's default SharedPreferences, where the SIP layer keeps its settings.
 */
public class PreferencesWrapper {
    protected final SharedPreferences prefs;

    public PreferencesWrapper(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        // The value is visible to readers at once and is persisted asynchronously.
        prefs.edit().putBoolean(key, value).apply();
    }
}
