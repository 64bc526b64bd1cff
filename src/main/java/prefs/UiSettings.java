package prefs;

import android.content.SharedPreferences;

/**
 * Настройки интерфейса: файл {@code quanolia.ui} (ключ {@code ui_lang}) и признак того, что
 * переводить язык на русский больше не нужно.
 */
public final class UiSettings {

    /** Set once the language is settled: migrated, or chosen by the page. */
    public boolean languageSettled;
    public SharedPreferences prefs;
}
