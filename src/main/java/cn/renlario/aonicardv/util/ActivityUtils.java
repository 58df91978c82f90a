/*
 * Starts an activity with string extras taken pairwise from an array.
 */
package cn.renlario.aonicardv.util;

import android.app.Activity;
import android.content.Intent;

public class ActivityUtils {
    /**
     * Starts cls with params read as key/value pairs: {"file_path", path, "type", type}.
     */
    public static void jumpActivity(Activity activity, Class<?> cls, String[] params) {
        Intent intent = new Intent(activity, cls);
        // Stepping by two and stopping when no value follows drops a trailing key: {"a", "1", "b"}
        // puts only a=1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            intent.putExtra(params[i], params[i + 1]);
        }
        activity.startActivity(intent);
    }
}
