/*
 * Classifies the device's current connection through ConnectivityManager for analytics.
 */
package com.nordanix.plugins.gluanalytics.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of the active network connection.
 */
public class NetworkReachability {

    private final Context mContext;

    public NetworkReachability(Context context) {
        mContext = context;
    }

    /** "wifi", "mobile" or "other"; null when not connected. */
    public String getNetworkType() {
        final ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a null active network are both treated as not
        // connected.
        final NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return null;
        }
        // Any type other than Wi-Fi or mobile, such as Ethernet, gives "other".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }
}
