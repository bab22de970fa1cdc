/*
 * Answers whether the active network is connected, using a context stored once through setContext.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    // The application context that isAvailable asks the ConnectivityManager of.
    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isAvailable() {
        // Before setContext has run, no network is reported and nothing fails.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
