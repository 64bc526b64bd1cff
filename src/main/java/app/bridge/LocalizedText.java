package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Locale;

import kz.quanolia.configurator.MainActivity;

import app.protocol.OnceValue;

import prefs.UiSettings;

/**
 * Строки ресурсов на языке интерфейса, сохранённом в настройках {@code ui_lang}.
 */
public abstract class LocalizedText {

    /**
     * Keyed by language code and never evicted; every access synchronizes on the map itself.
     */
    public static final HashMap<String, Context> contextCache = new HashMap<>();
    public static UiSettings settings;

    /** Строка ресурса на текущем языке интерфейса. */
    public static String getString(Context context, int id, Object... args) {
        return getStringIn(context, getLanguage(context), id, args);
    }

    /**
     * Однократно переводит язык интерфейса на русский; возвращает прежний язык или null,
     * если переводить не понадобилось.
     */
    public static String migrateLanguage(MainActivity host) {
        // Runs at most once per settings object; languageSettled is set before reading, so a failure
        // later in the method is not retried.
        UiSettings store = getSettings(host);
        synchronized (store) {
            if (store.languageSettled) return null;
            store.languageSettled = true;
            String current = OnceValue.normalizeLocale(
                    store.prefs.getString("ui_lang", null));
            // Already Russian: nothing is written. An unset language is overwritten, and null is
            // then returned, as in the no-change case.
            if ("ru".equals(current)) return null;
            store.prefs.edit().putString("ui_lang", "ru").apply();
            return current;
        }
    }

    /** Строка ресурса на заданном языке; контексты с локалью кэшируются. */
    public static String getStringIn(
            Context context, String language, int id, Object... args) {
        Context localizedContext;
        synchronized (contextCache) {
            localizedContext = contextCache.get(language);
            if (localizedContext == null) {
                // Built from the application context so cached contexts do not keep an activity
                // alive.
                Context base = context.getApplicationContext();
                // Copied so the application's own configuration is not changed.
                Configuration configuration = new Configuration(base.getResources().getConfiguration());
                configuration.setLocale(new Locale(language));
                localizedContext = base.createConfigurationContext(configuration);
                contextCache.put(language, localizedContext);
            }
        }
        // Without args no formatting is done, so a literal % in the resource is safe.
        return args.length == 0
                ? localizedContext.getString(id)
                : localizedContext.getString(id, args);
    }

    public static String getLanguage(Context context) {
        UiSettings store = getSettings(context);
        synchronized (store) {
            return OnceValue.normalizeLocale(
                    store.prefs.getString("ui_lang", null));
        }
    }

    /**
     * Lazily created once for the process; only the application context of the first caller is
     * used.
     */
    public static synchronized UiSettings getSettings(Context context) {
        if (settings != null) return settings;
        SharedPreferences prefs =
                        context
                                .getApplicationContext()
                                .getSharedPreferences("quanolia.ui", Context.MODE_PRIVATE);
        UiSettings created = new UiSettings();
        created.languageSettled = true;
        created.prefs = prefs;
        settings = created;
        return settings;
    }
}
