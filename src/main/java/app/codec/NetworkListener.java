/*
 * Connectivity callback that starts a RecordSender send pass, using the stored context, whenever
 * the system reports a usable network.
 */
package app.codec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

public final class NetworkListener extends ConnectivityManager.NetworkCallback {
    public final Context appContext;

    public NetworkListener(Context c) { this.appContext = c; }

    @Override
    public void onAvailable(Network net) {
        RecordSender.startSend(appContext);
    }
}
