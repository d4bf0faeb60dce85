package b00li.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** The app's language: the user's choice, kept across starts, else the device's. */
public class LocaleManager {
    private static final String PREFS = "locale_manager";
    private static final String KEY_LANGUAGE = "language";

    /** The locale the resources had before the last setNewLocale; ViewUtil maps texts back with it. */
    static Locale _previous;

    public static String getLanguage(Context ctx) {
        String device = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        return _prefs(ctx).getString(KEY_LANGUAGE, device);
    }

    /** Keeps the language and applies it to the context's and the application's resources. */
    public static Context setNewLocale(Context ctx, String language) {
        _prefs(ctx).edit().putString(KEY_LANGUAGE, language).commit();
        _previous = ctx.getResources().getConfiguration().getLocales().get(0);
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        _apply(ctx.getResources(), locale);
        _apply(ctx.getApplicationContext().getResources(), locale);
        return ctx;
    }

    private static void _apply(Resources res, Locale locale) {
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private static SharedPreferences _prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
