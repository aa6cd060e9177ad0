package com.melrolio.HCSBBibleFreeApp;


import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage state for callers that hold no Context. AudioCacheService.onCreate hands
 * it the application context; every caller of isOnline runs after that. Without a context it
 * reports no network. AudioCacheMap finds the cache directory with the same context.
 */
final class ConnectivityHelper {
    static volatile Context appContext;

    private ConnectivityHelper() {
    }

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when any network is connected.
     */
    static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
