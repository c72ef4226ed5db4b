/*
 * Wraps the app's default SharedPreferences in static getters and setters for boolean and int
 * values. init must run before any get or put call, because each of them reads the static prefs
 * field, which starts null; later init calls keep the first instance.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// interface for accessing preferences

public class PrefsStore {
    private static PrefsStore instance = null;

    public static PrefsStore getInstance() {
        if(instance == null) {
            instance = new PrefsStore();
        }
        return instance;
    }

    private static SharedPreferences prefs = null;

    public static void init(Context context) {
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static Integer getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a
     * following get sees the new value.
     */
    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * value is unboxed for putInt, so a null Integer throws.
     */
    public static void putInt(String key, Integer value) {
        prefs.edit().putInt(key, value).apply();
    }

    private PrefsStore() {}
}
