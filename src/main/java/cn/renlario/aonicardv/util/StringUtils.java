/*
 * String checks and debug logging; only null and "" count as empty, so " " does not.
 */
package cn.renlario.aonicardv.util;

import android.util.Log;

public class StringUtils {
    public static boolean isEmptyOrNull(String str) {
        return str == null || str.length() == 0;
    }

    public static void printLog(String tag, String msg) {
        Log.d(tag, msg);
    }
}
