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

    /**
     * Only the first call sets the store; later calls are ignored, so the first context passed
     * decides which preferences are used.
     */
    public static void init(Context context) {
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * init must run before any accessor, since prefs stays null until then and every call would
     * throw NullPointerException.
     */
    public static boolean getBoolean(String argument, boolean defValue) {
        return prefs.getBoolean(argument, defValue);
    }

    public static Integer getInt(String argument, int defValue) {
        return prefs.getInt(argument, defValue);
    }

    public static void putBoolean(String argument, boolean defValue) {
        prefs.edit().putBoolean(argument, defValue).apply();
    }

    /**
     * A null value fails on unboxing.
     */
    public static void putInt(String argument, Integer defValue) {
        prefs.edit().putInt(argument, defValue).apply();
    }

    private PrefsStore() {}
}
