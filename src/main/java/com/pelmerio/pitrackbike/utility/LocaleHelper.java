package com.pelmerio.pitrackbike.utility;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies the app language that AccountManager keeps to a context, so its resources resolve in it.
 */
public class LocaleHelper {

    public static Context onAttach(Context context) {
        return updateResources(context, new AccountManager(context).getAppLanguage());
    }

    /**
     * Uses defaultLanguage while the user has not picked a language.
     */
    public static Context onAttach(Context context, String defaultLanguage) {
        // The same preferences file and key that AccountManager reads the app language from.
        String language = context.getSharedPreferences("shared_pref_account", Context.MODE_PRIVATE)
                .getString("app_language", defaultLanguage);
        return updateResources(context, language);
    }

    /**
     * Stores the language for getAppLanguage and returns the context in it; an activity shows it
     * once it is recreated.
     */
    public static Context setLocale(Context context, String language) {
        new AccountManager(context).setAppLanguage(language);
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
