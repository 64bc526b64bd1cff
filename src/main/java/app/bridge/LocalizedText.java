package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Locale;

import kz.quanolia.configurator.MainActivity;

import app.keys.InstallCallback;
import app.protocol.OnceValue;

/**
 * Строки ресурсов на языке интерфейса, сохранённом в настройках {@code ui_lang}.
 */
public abstract class LocalizedText {

    /**
     * Keyed by language code and never evicted; every access synchronizes on the map itself.
     */
    public static final HashMap contextCache = new HashMap<>();
    public static OnceValue settings;

    /** Строка ресурса на текущем языке интерфейса. */
    public static String getString2(Context context, int id, Object... args) {
        return getLocalizedContext(context, getLanguage(context), id, args);
    }

    /**
     * Однократно переводит язык интерфейса на русский; возвращает прежний язык или null,
     * если переводить не понадобилось.
     */
    public static String migrateLanguage(MainActivity host) {
        // Runs at most once per settings object; consumed is set before reading, so a failure
        // later in the method is not retried.
        OnceValue store = getSettings(host);
        synchronized (store) {
            if (store.consumed) return null;
            store.consumed = true;
            String current = OnceValue.normalizeLocale(
                    ((SharedPreferences) ((InstallCallback) store.holder).target).getString("ui_lang", null));
            // Already Russian: nothing is written. An unset language is overwritten, and null is
            // then returned, as in the no-change case.
            if ("ru".equals(current)) return null;
            ((SharedPreferences) ((InstallCallback) store.holder).target).edit().putString("ui_lang", "ru").apply();
            return current;
        }
    }

    /** Строка ресурса на заданном языке; контексты с локалью кэшируются. */
    public static String getLocalizedContext(
            Context context, String language, int id, Object... args) {
        Context localizedContext;
        synchronized (contextCache) {
            localizedContext = (Context) contextCache.get(language);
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
        OnceValue value = getSettings(context);
        synchronized (value) {
            return OnceValue.normalizeLocale(
                    ((SharedPreferences) ((InstallCallback) value.holder).target).getString("ui_lang", null));
        }
    }

    /**
     * Lazily created once for the process; only the application context of the first caller is
     * used.
     */
    public static synchronized OnceValue getSettings(Context context) {
        if (settings != null) return settings;
        InstallCallback prefsHolder =
                new InstallCallback(
                        context
                                .getApplicationContext()
                                .getSharedPreferences("quanolia.ui", Context.MODE_PRIVATE),
                        5);
        OnceValue created = new OnceValue();
        created.consumed = true;
        created.holder = prefsHolder;
        settings = created;
        return settings;
    }
}
