/*
 * Stand-in for the adorsys secure-storage library's SecurePreferences, which is not served
 * here. It keeps the values as plain strings in the app's private SharedPreferences file
 * "secure_preferences" (no Keystore encryption on the JVM host).
 */
package de.adorsys.android.securestoragelibrary;

import android.content.Context;
import android.content.SharedPreferences;

public final class SecurePreferences {

    static final String PREFERENCES_NAME = "secure_preferences";

    private SecurePreferences() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Returns the stored value for key, or defValue when none is stored. */
    public static String getStringValue(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    /** Stores value under key; commit() makes it readable at once. */
    public static void setValue(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }
}
