package com.zenleto.songs.beehits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. The download cache service hands it the
 * application context when it starts.
 */
final class ConnectivityUtils {
    private static Context context;

    private ConnectivityUtils() {
    }

    static void init(final Context anyContext) {
        // Keeps the application context, so this static field never holds an activity.
        context = anyContext.getApplicationContext();
    }

    /**
     * False before init, when there is no connectivity manager, or when no network is active.
     */
    static boolean isConnected() {
        final ConnectivityManager manager = (context != null) ?
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
