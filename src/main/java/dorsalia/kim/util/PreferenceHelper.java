/*
 * Gives static typed read and write helpers over the default SharedPreferences of a Context, and
 * fetches the store again on every call so callers hold no handle. Writes use apply(), which
 * updates the in-memory values at once and saves to disk in the background, so a read just after a
 * write already sees the new value.
 */
package dorsalia.kim.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Reads and writes values in the app's default shared preferences, the same store the settings
 * screen uses.
 */
public class PreferenceHelper {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String readString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void writeString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * getInt throws ClassCastException if the key already holds a value of another type, such as a
     * String.
     */
    public static int readInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void writeInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean readBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void writeBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
