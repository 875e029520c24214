package com.miritix.dollyparton;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and storage checks for downloads.
 */
public final class NetworkState
{
    // The application context, set by AudioCacheService when it is created.
    static Context context;

    private NetworkState()
    {
    }

    // True when a network connection is up.
    public static boolean isAvailable()
    {
        final ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    // True when the download folder exists or can be made.
    public static boolean isStorageAvailable()
    {
        final File directory = new File(AudioCacheMap.DEFAULT_MAP.getDirectory());
        return (directory.isDirectory() || directory.mkdirs());
    }

    public static boolean canDownload()
    {
        return (isAvailable() && isStorageAvailable());
    }
}
