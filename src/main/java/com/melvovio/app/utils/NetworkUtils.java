/*
 * Reports whether the active network is connected, either for a given context or for the context
 * stored by init. The isOnline overload without arguments needs init to have run first.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection.
 */
public class NetworkUtils {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives a null info, so the result is false.
        return info != null && info.isConnected();
    }

    public static boolean isOnline() {
        return isOnline(context);
    }

    public static boolean hasConnection(Context context) {
        return isOnline(context);
    }
}
