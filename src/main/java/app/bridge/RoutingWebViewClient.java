/*
 * Serves the page's own resources and polices navigation for the WebView. Requests go through the
 * WebViewAssetLoader table; misses on the app's own host are logged, at error level for main-frame
 * loads. Links to other hosts leave the WebView for an external app. When the renderer dies, the
 * client logs it, closes the update session, flushes the log and hands a task to the UI thread.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebResourceErrorCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.WebViewFeature;

import kz.quanolia.configurator.MainActivity;

import app.crash.AppLog;

/**
 * Клиент WebView: отдаёт ассеты приложения по таблице маршрутов, ссылки на чужие хосты
 * открывает во внешнем приложении и пишет в журнал ошибки загрузки своих ресурсов.
 */
public final class RoutingWebViewClient extends WebViewClientCompat {
    public final MainActivity activity;
    public final WebViewAssetLoader routes;

    public RoutingWebViewClient(MainActivity mainActivity, WebViewAssetLoader table) {
        activity = mainActivity;
        routes = table;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        String host = url == null ? null : url.getHost();
        // URLs with no host, or on the asset host, stay in the WebView, because returning false
        // lets it load them itself.
        if (host == null || host.endsWith("androidplatform.net")) return false; // своё — в WebView
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
            AppLog.info("ui.open_url", "host=" + host + " outcome=ok");
        } catch (Exception e) {
            AppLog.warnError("ui.open_url", "host=" + host + " outcome=refused", e);
        }
        // True cancels the WebView load even when no app accepted the intent, so an external link
        // never opens inside the page.
        return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // первый маршрут с тем же https-хостом и префиксом пути отдаёт ответ
        WebResourceResponse response = routes.shouldInterceptRequest(url);
        // Null means no route matched; the null is still returned, and WebView then handles the
        // URL by its normal loading.
        if (response == null) {
            String path = request.getUrl() == null ? null : request.getUrl().getPath();
            String host = request.getUrl() == null ? null : request.getUrl().getHost();
            // Favicon requests and hosts other than the asset host are not logged; a request whose
            // path or host is null passes that part of the test.
            if ((path == null || !path.endsWith("/favicon.ico") && !path.equals("/favicon.ico"))
                    && (host == null || host.endsWith("androidplatform.net"))) {
                String msg = "url=" + request.getUrl() + " main="
                        + (request.isForMainFrame() ? "yes" : "no");
                if (request.isForMainFrame()) AppLog.log('E', "boot.resource", msg);
                else AppLog.warn("boot.resource", msg);
            }
        }
        return response;
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceErrorCompat error) {
        String description = "—";
        String code;
        // Some WebView builds lack the error code or description, so each falls back to a dash.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_CODE)) {
            code = String.valueOf(error.getErrorCode());
        } else {
            code = "—";
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_DESCRIPTION)) {
            description = String.valueOf(error.getDescription());
        }

        // запросы favicon и чужих хостов не журналируются
        Uri errorUri = request.getUrl();
        String path = errorUri == null ? null : errorUri.getPath();
        String host = errorUri == null ? null : errorUri.getHost();
        if (path != null && (path.endsWith("/favicon.ico") || path.equals("/favicon.ico"))) return;
        if (host != null && !host.endsWith("androidplatform.net")) return;
        AppLog.warn("boot.resource", "url=" + request.getUrl()
                + " code=" + code
                + " main=" + (request.isForMainFrame() ? "yes" : "no")
                + " msg=" + UsbSerialBridge.quoteForLog(description));
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        AppLog.log('E', "boot.renderer", "crashed=" + (detail.didCrash() ? "yes" : "no")
                + " sdk=" + Build.VERSION.SDK_INT);
        activity.ignoreStop = true;
        relay.UpdateManager.closeSession("renderer", "погиб рендерер окна");
        AppLog.flush();
        activity.runOnUiThread(new UiActionTask(activity, 3));
        // True tells WebView the app has dealt with the lost renderer; returning false would let
        // the system end the app process too.
        return true;
    }
}
