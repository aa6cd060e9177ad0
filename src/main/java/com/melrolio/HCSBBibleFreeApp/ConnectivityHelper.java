package com.melrolio.HCSBBibleFreeApp;


import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage state for callers that hold no Context. AudioCacheService.onCreate hands
 * it the application context; every caller of isOnline and isWifiConnected runs after that.
 * Without a context both report no network.
 */
final class ConnectivityHelper {
    private static volatile Context appContext;

    private ConnectivityHelper() {
    }

    static void setContext(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * True when any network is connected.
     */
    static boolean isOnline() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when a Wi-Fi network is connected.
     */
    static boolean isWifiConnected() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return false;
        }
        NetworkInfo active = manager.getActiveNetworkInfo();
        if (active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static ConnectivityManager getConnectivityManager() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
