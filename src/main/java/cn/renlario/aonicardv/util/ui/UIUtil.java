/*
 * Screen measures in pixels: the current display width, and dp converted with DeviceUtils'
 * rounding rule.
 */
package cn.renlario.aonicardv.util.ui;

import android.content.Context;

import cn.renlario.aonicardv.util.DeviceUtils;

public class UIUtil {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context context, float dp) {
        return DeviceUtils.dip2px(context, dp);
    }
}
