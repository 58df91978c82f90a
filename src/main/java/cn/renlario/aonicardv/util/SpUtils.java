/*
 * Each call fetches the named preferences file through the stored context and reads or writes one
 * key. Writes go through apply(), so memory updates at once and the disk later.
 */
package cn.renlario.aonicardv.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings in one SharedPreferences file. The Application hands in its context with init()
 * before any other call.
 */
public class SpUtils {
    private static final String SP_NAME = "config";
    private static Context sContext;

    public static void init(Context context) {
        // Keeps the application context, so no activity is held after it ends; until this runs
        // sContext is null and every other call throws.
        sContext = context.getApplicationContext();
    }

    private static SharedPreferences sp() {
        return sContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public static void putLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return sp().getLong(key, defValue);
    }
}
