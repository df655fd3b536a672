/*
 * Switches the process to the locale held in the static field. apply makes it the JVM default and
 * writes it into the context's resource configuration, then marks the one shared instance
 * initialized so callers can check that first.
 */
package locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies one locale (set in the static field) to the process once.
 */
public class LocaleManager {

    public static Locale locale;
    private static final LocaleManager instance = new LocaleManager();
    private boolean initialized;

    public static LocaleManager getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void apply(Context context) {
        // The locale field must be set first, because Locale.setDefault throws on null.
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        initialized = true;
    }
}
