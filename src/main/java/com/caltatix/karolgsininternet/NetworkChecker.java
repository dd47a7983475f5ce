/*
 * Reports on the active network through static methods backed by one stored application Context.
 * Every query goes through activeNetwork, which gives null until setContext has run or while the
 * active network is not connected.
 */
package com.caltatix.karolgsininternet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the ConnectivityManager about the active network. Callers pass no Context: the
 * application Context is held here once a screen or service has set it; until then every
 * answer is false.
 */
public final class NetworkChecker
{
    /**
     * Holds the application Context rather than the caller's, so a screen passed to setContext is
     * not kept alive by this static field.
     */
    private static Context appContext;

    private NetworkChecker()
    {
    }

    public static void setContext(Context context)
    {
        appContext = context.getApplicationContext();
    }

    /** Any connection is up. */
    public static boolean isAvailable()
    {
        return activeNetwork() != null;
    }

    public static boolean isWifiConnected()
    {
        NetworkInfo network = activeNetwork();
        return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected()
    {
        NetworkInfo network = activeNetwork();
        return network != null && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** The cache may download: a connection is up and it is not metered. */
    public static boolean isDownloadAllowed()
    {
        // The && order matters: activeNetwork is non-null only once appContext is set, so
        // manager() is never reached without a Context.
        return activeNetwork() != null && !manager().isActiveNetworkMetered();
    }

    private static ConnectivityManager manager()
    {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The active network if it is connected, else null. */
    private static NetworkInfo activeNetwork()
    {
        if (appContext == null)
            return null;
        NetworkInfo network = manager().getActiveNetworkInfo();
        return network != null && network.isConnected() ? network : null;
    }
}
