/*
 * Builds a Locale from a language code and writes it into the configuration of both the context's
 * resources and the application's resources, so strings loaded through either one follow the new
 * language.
 */
package io.agora.propeller;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class AppLanguageUtils {

    /** Switches the context's (and the application's) resources to the language, e.g. "en", "zh". */
    public static void changeAppLanguage(Context context, String language) {
        // Only a language is given, so the locale has no country part, e.g. "zh" alone.
        Locale locale = new Locale(language);
        update(context.getResources(), locale);
        update(context.getApplicationContext().getResources(), locale);
    }

    private static void update(Resources resources, Locale locale) {
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
