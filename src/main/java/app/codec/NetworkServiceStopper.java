/*
 * Completion callback that stops one of two services when it is called. Mode 0 stops RecordService
 * and any other mode stops RemoteLinkService. A RuntimeException from stopService is logged under
 * the matching tag and not rethrown. networkType does not depend on onComplete and reports the
 * active network as "none", "wifi" or "metered".
 */
package app.codec;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import kz.quanolia.configurator.record.RecordService;
import kz.quanolia.configurator.remote.RemoteLinkService;

import app.bridge.UsbSerialBridge;
import app.crash.AppLog;
import relay.Completion;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED;

public final class NetworkServiceStopper implements Completion {

    public final int mode;
    public final Context context;

    public NetworkServiceStopper(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    public String networkType() {
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        ConnectivityManager manager = (ConnectivityManager) this.context.getSystemService("connectivity");
        if (manager == null) {
            return "none";
        }
        Network network = manager.getActiveNetwork();
        if (network == null) {
            return "none";
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return "none";
        }
        if (!capabilities.hasCapability(NET_CAPABILITY_INTERNET)) {
            return "none";
        }
        // Any network with internet is labelled wifi when it is unmetered, whatever its transport,
        // so an unmetered wired link also gives wifi.
        return capabilities.hasCapability(NET_CAPABILITY_NOT_METERED) ? "wifi" : "metered";
    }

    @Override
    public void onComplete() {
        switch (this.mode) {
            case 0:
                try {
                    context.stopService(new Intent(context, RecordService.class));
                } catch (RuntimeException e) {
                    AppLog.info("rec.end", "outcome=service-halt " + UsbSerialBridge.formatError(e));
                }
                return;
            default:
                try {
                    context.stopService(new Intent(context, RemoteLinkService.class));
                } catch (RuntimeException e) {
                    AppLog.info("rem.end", "outcome=service-halt " + UsbSerialBridge.formatError(e));
                }
        }
    }
}
