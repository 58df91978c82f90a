/*
 * Makes a context whose resources follow a chosen language.
 */
package cn.renlario.aonicardv.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LanguageUtil {
    /**
     * Returns the context with its resources in the given language, such as "zh" or "en".
     */
    public static Context attachBaseContext(Context context, String language) {
        // Copies the configuration so the given context's own is left untouched; the result is a
        // new context, which the caller must use in place of the old.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return context.createConfigurationContext(config);
    }
}
