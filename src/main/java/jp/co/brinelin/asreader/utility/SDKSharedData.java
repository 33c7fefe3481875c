/*
 * Holds one SharedPreferences, opened by initialize under the given name in private mode.
 * initialize must run before any put or get, because they use the preferences directly. Puts are
 * saved with apply, and gets return the stored value or the given default.
 */
package jp.co.brinelin.asreader.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved settings, in a SharedPreferences file of the name given to initialize.
 */
public class SDKSharedData {
    private static SDKSharedData instance;
    private SharedPreferences preferences;

    private SDKSharedData() {
    }

    public static SDKSharedData getInstance() {
        if (instance == null) {
            instance = new SDKSharedData();
        }
        return instance;
    }

    public void initialize(String name, Context context) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        // apply saves asynchronously, but a get in the same process sees the new value at once.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }
}
