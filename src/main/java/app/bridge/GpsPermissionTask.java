/*
 * Runs once the location permission request completes and answers the WebView's geolocation
 * prompt: either fine or coarse location counts as granted, the result is logged, and the callback
 * is told the choice for origin without asking WebView to retain it.
 */
package app.bridge;

import android.Manifest;
import android.os.Build;
import android.webkit.GeolocationPermissions;

import app.crash.AppLog;

import kz.quanolia.configurator.MainActivity;

public final class GpsPermissionTask implements Runnable
{
    public final WebViewChromeClient chromeClient;
    public final GeolocationPermissions.Callback callback;
    public final String origin;

    public GpsPermissionTask(WebViewChromeClient chromeClient, GeolocationPermissions.Callback callback, String origin)
    {
        this.chromeClient = chromeClient;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public void run()
    {
        MainActivity activity = chromeClient.activity;
        boolean granted = activity.hasPermission(Build.VERSION_CODES.M, Manifest.permission.ACCESS_FINE_LOCATION)
                          || activity.hasPermission(Build.VERSION_CODES.M, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppLog.info("gps.permission", "granted=" + granted);
        // The third argument false asks WebView not to remember this answer, so a later prompt
        // comes back here.
        callback.invoke(origin, granted, false);
    }
}
