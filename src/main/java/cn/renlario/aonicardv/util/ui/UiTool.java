/*
 * Sets and clears the keep-screen-on flag of an activity's window. The flag holds only while that
 * window is showing, and each set needs a matching clear.
 */
package cn.renlario.aonicardv.util.ui;

import android.app.Activity;
import android.view.WindowManager;

public class UiTool {
    public static void setScreenKeepOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void setCancelScreenKeepOn(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
