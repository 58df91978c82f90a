/*
 * Time helpers: the current wall-clock time in ms, and a formatter whose pattern is built from
 * flags.
 */
package cn.renlario.aonicardv.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    public static long getCurrentDateTimeNills() {
        return System.currentTimeMillis();
    }

    /**
     * Formats a time in ms. Each flag adds a part: the date, hours and minutes, seconds,
     * milliseconds. Style 2 leaves out the separators, for file names: 2024-05-01 08:30:15 gives
     * "20240501083015" with the first four flags set.
     */
    public static String getDate(long time, boolean date, boolean clock, boolean seconds, boolean millis, int style) {
        // Other styles use separators; with all four flags set the pattern is yyyy-MM-dd
        // HH:mm:ss.SSS.
        boolean plain = style == 2;
        StringBuilder pattern = new StringBuilder();
        if (date)
            pattern.append(plain ? "yyyyMMdd" : "yyyy-MM-dd ");
        if (clock)
            pattern.append(plain ? "HHmm" : "HH:mm");
        if (seconds)
            pattern.append(plain ? "ss" : ":ss");
        if (millis)
            pattern.append(plain ? "SSS" : ".SSS");
        // trim() drops the date part's trailing space when no clock follows. The default time zone
        // applies, and Locale.US keeps the digits ASCII. A new formatter is made per call, so none
        // is shared between calls.
        return new SimpleDateFormat(pattern.toString().trim(), Locale.US).format(new Date(time));
    }
}
