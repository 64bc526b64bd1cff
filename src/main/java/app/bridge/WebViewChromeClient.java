/*
 * Routes a WebView's page events to the host activity. Console messages are written to AppLog with
 * the page level mapped to error, warning or debug. Geolocation prompts request fine location and
 * are answered by GpsPermissionTask once the request completes. File chooser requests open the
 * system picker, with the page's callback held on the activity until a result arrives.
 */
package app.bridge;

import android.Manifest;
import android.net.Uri;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.crash.AppLog;

import kz.quanolia.configurator.MainActivity;

public final class WebViewChromeClient extends WebChromeClient
{
    public final MainActivity activity;

    public WebViewChromeClient(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message)
    {
        // Source and line number are quoted together as the single at= field.
        String location = UsbSerialBridge.quoteForLog(message.sourceId() + ":" + message.lineNumber());
        String body = UsbSerialBridge.quoteForLog(message.message());
        String logLine = "at=" + location + " msg=" + body;
        ConsoleMessage.MessageLevel level = message.messageLevel();
        if (level == ConsoleMessage.MessageLevel.ERROR) {
            AppLog.log('E', "ui.console", logLine);
        } else if (level == ConsoleMessage.MessageLevel.WARNING) {
            AppLog.warn("ui.console", logLine);
        } else {
            AppLog.log('D', "ui.console", logLine);
        }
        // Returning true marks the message as handled by this client.
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
        // The callback is answered only when the permission request runs this task.
        GpsPermissionTask onResult = new GpsPermissionTask(this, callback, origin);
        activity.requestPermission(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Build.VERSION_CODES.M,
                onResult
        );
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> callback,
            FileChooserParams params
    )
    {
        if (activity.filePathCallback != null) {
            // прошлый выбор не закрыт — закрываем
            activity.filePathCallback.onReceiveValue(null);
        }
        // Only one chooser callback is held at a time; a previous one is answered with null so its
        // page-side request ends before the new one is stored.
        activity.filePathCallback = callback;
        try {
            // системный пикер
            activity.startActivityForResult(params.createIntent(), MainActivity.FILE_PICKER_REQUEST_CODE);
            return true;
        } catch (Exception error) {
            AppLog.warnError(
                    "files.pick",
                    "outcome=exception",
                    error
            );
            // When the picker cannot start, the stored callback is dropped and false is returned,
            // telling WebView this callback will not be called.
            activity.filePathCallback = null;
            return false;
        }
    }
}
