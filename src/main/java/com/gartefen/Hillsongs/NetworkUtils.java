/*
 * Asks the system ConnectivityManager, through the application context, whether there is an active
 * network that is connected.
 */
package com.gartefen.Hillsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AudioCacheApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as unavailable.
        NetworkInfo info = null != manager ? manager.getActiveNetworkInfo() : null;
        return null != info && info.isConnected();
    }
}
