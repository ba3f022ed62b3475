/*
 * Answers whether the device has a connected network without the caller passing a Context, by
 * asking the current application's ConnectivityManager for its active network.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no Context: the running application's own is used.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * @return <b>True</b> when the device has a connected network, <b>false</b> otherwise.
     */
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager)ActivityThread.currentApplication()
                                          .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        // No active network gives null, which counts as not connected, as does a network that is
        // present but not yet connected.
        return ((info != null) && info.isConnected());
    }
}
