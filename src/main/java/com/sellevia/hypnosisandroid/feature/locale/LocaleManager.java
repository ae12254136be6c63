/*
 * Builds a context whose resources resolve in a chosen language code, and also makes that language
 * the JVM default locale; setNewLocale only passes the activity on to updateResources.
 */
package com.sellevia.hypnosisandroid.feature.locale;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleManager {

    public static Context setNewLocale(Activity activity, String language) {
        return updateResources(activity, language);
    }

    /**
     * Returns a context whose resources use the given language code
     */
    public static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // This changes the process-wide default, so locale-dependent formatting elsewhere follows
        // it, not just the returned context.
        Locale.setDefault(locale);
        // The current configuration is copied so that only the locale differs, and the context
        // passed in keeps its old resources; callers must use the returned context.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
