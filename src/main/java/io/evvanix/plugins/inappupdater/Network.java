/*
 * Reports whether the device's active network is connected, and whether it is Wi-Fi or mobile. It
 * queries ConnectivityManager on every call and keeps nothing.
 */
package io.evvanix.plugins.inappupdater;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network.
 */
public class Network {

    private static NetworkInfo getConnectedNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // An active network that exists but is not connected counts as no network, so all three
        // checks return false.
        if (info != null && info.isConnected()) {
            return info;
        }
        return null;
    }

    public static boolean isConnected(Context context) {
        return getConnectedNetworkInfo(context) != null;
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getConnectedNetworkInfo(context);
        // Another connected type makes both isConnectedWifi and isConnectedMobile false while
        // isConnected stays true.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getConnectedNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
