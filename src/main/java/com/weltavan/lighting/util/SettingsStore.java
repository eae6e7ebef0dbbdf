package com.weltavan.lighting.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.icu.util.ULocale;

import com.weltavan.lighting.data.AppPreferences;

import java.util.Locale;

/**
 * Applies the language kept in AppPreferences ("en" or "zh") to a context's configuration.
 */
public class SettingsStore {

    private SettingsStore() {
    }

    /**
     * Stores the language code and applies it at once to the context's resources; screens
     * already shown pick it up when they are recreated.
     */
    public static void setLanguage(Context context, String language) {
        new AppPreferences(context).setLanguage(language);
        updateContext(context);
    }

    /**
     * Returns a context whose configuration uses the stored language. The context's own
     * resources are updated as well, so a caller that ignores the result still sees the language.
     */
    public static Context updateContext(Context context) {
        // The language in its own script ("zh": Simplified, as values-zh holds it), with the
        // device's country kept for what reads it from the locale (AppUtils.getCountryCode).
        Locale locale = new Locale.Builder()
                .setLocale(ULocale.addLikelySubtags(new ULocale(new AppPreferences(context).getLanguage())).toLocale())
                .setRegion(Locale.getDefault().getCountry())
                .build();
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }
}
