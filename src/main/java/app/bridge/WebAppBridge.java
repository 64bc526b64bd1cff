/*
 * Backs page-side controls for the app itself: exiting through UiActionTask, opening links in
 * another app, and storing the UI language. setLang turns the tag into ru, en or kk and, under the
 * settings lock, writes it to preferences only when it differs from the stored value. Tags outside
 * these three are logged in a sanitised form. When the language changed it logs which services are
 * running through runningServices, which also posts notification refreshes for those services.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.util.Locale;

import kz.quanolia.configurator.MainActivity;
import kz.quanolia.configurator.record.RecordService;
import kz.quanolia.configurator.remote.RemoteLinkService;

import app.crash.AppLog;
import app.export.NotificationUpdater;
import app.protocol.OnceValue;

import prefs.UiSettings;

/**
 * Функции JS-моста для управления самим приложением из веб-интерфейса.
 */
public final class WebAppBridge {

    public final MainActivity activity;

    public WebAppBridge(MainActivity activity) {
        this.activity = activity;
    }

    public static String runningServices() {
        // A service counts as active when its noteLanguage differs from the value
        // LocalizedText.getLanguage returns for it. Its notification is then refreshed on its own
        // handler.
        RecordService record = RecordService.instance;
        boolean recording = record != null
                && !LocalizedText.getLanguage(record).equals(record.noteLanguage);
        if (recording) {
            RecordService.mainHandler.post(new app.codec.NotificationUpdater(record, 1));
        }

        RemoteLinkService remote = RemoteLinkService.instance;
        boolean mirroring = remote != null
                && !LocalizedText.getLanguage(remote).equals(remote.noteLanguage);
        if (mirroring) {
            RemoteLinkService.mainHandler.post(new NotificationUpdater(remote, 1));
        }

        // The result is one of record,remote, record, remote or none and appears in the relabel=
        // field of the ui.lang log line.
        if (recording && mirroring) return "record,remote";
        if (recording) return "record";
        if (mirroring) return "remote";
        return "none";
    }

    @JavascriptInterface
    public void exit() {
        AppLog.info("ui.exit", "by=menu");
        // Runs action 0 on the UI thread because JavaScript interface calls arrive on a background
        // thread.
        activity.runOnUiThread(new UiActionTask(activity, 0));
    }

    /**
     * Открывает ссылку внешним приложением. В журнал попадает только схема ссылки.
     */
    @JavascriptInterface
    public boolean openExternal(String url) {
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            AppLog.warnError("ui.open_url", "via=shell outcome=refused", e);
            return false;
        }
        // Only the scheme is logged, never the full link.
        String scheme = uri.getScheme() == null ? "—" : uri.getScheme();
        try {
            Intent view = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(view);
            AppLog.info("ui.open_url", "via=shell scheme=" + scheme + " outcome=ok");
            return true;
        } catch (Exception e) {
            AppLog.warnError("ui.open_url", "via=shell scheme=" + scheme + " outcome=refused", e);
            return false;
        }
    }

    /**
     * Сохраняет выбранный в веб-интерфейсе язык (ru, en или kk) и при смене языка обновляет
     * подписи запущенных служб.
     */
    @JavascriptInterface
    public void setLang(String lang) {
        // Any tag that does not resolve to en or kk falls back to ru: en-US gives en, de gives ru,
        // and null gives ru.
        String language = lang == null ? "" : Locale.forLanguageTag(lang.trim()).getLanguage();
        if (!"en".equals(language) && !"kk".equals(language)) {
            language = "ru";
        }
        UiSettings settings = LocalizedText.getSettings(activity);
        String previous;
        synchronized (settings) {
            settings.languageSettled = true;
            // The stored and requested values both go through OnceValue.normalizeLocale before
            // they are compared, and the write is skipped when they match.
            previous = OnceValue.normalizeLocale(settings.prefs
                    .getString("ui_lang", null));
            String requested = OnceValue.normalizeLocale(language);
            if (!previous.equals(requested)) {
                settings.prefs.edit()
                        .putString("ui_lang", requested).apply();
            }
        }

        // Warns only for tags outside ru, en and kk; characters other than letters, digits and
        // hyphens become ? and the tag is cut to 16 characters, so "fr FR" is logged as fr?FR.
        String requestedTag = lang == null ? "" : Locale.forLanguageTag(lang.trim()).getLanguage();
        if (!"ru".equals(requestedTag) && !"en".equals(requestedTag) && !"kk".equals(requestedTag)) {
            String tag;
            if (lang == null) {
                tag = "—";
            } else {
                tag = lang.replaceAll("[^A-Za-z0-9-]", "?");
                if (tag.length() > 16) {
                    tag = tag.substring(0, 16);
                }
            }
            AppLog.warn("ui.lang", "via=shell outcome=unknown-tag tag=" + tag
                    + " lang=" + language);
        }
        // Nothing more is logged when the language is unchanged; otherwise runningServices also
        // refreshes the notifications of running services.
        if (language.equals(previous)) return;
        AppLog.info("ui.lang", "via=shell lang=" + language + " was=" + previous
                + " relabel=" + runningServices());
    }
}
