/*
 * Answers whether the device is online by asking the connectivity system service through the
 * static context field, which must be set before the first call or isAvailable throws
 * NullPointerException.
 */
package com.valbeto.kicik.sureler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Its callers have no Context, so AudioCacheService hands it the application context when it is
 * created.
 */
public class NetworkUtils
{
    static Context context;

    /**
     * True when the device has a connected network.
     */
    public static boolean isAvailable()
    {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, info is null and the result is false.
        return info != null && info.isConnected();
    }
}
