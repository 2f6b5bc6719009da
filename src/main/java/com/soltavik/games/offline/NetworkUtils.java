/*
 * Classifies the active connection as Wi-Fi, a mobile generation or none, using
 * ConnectivityManager's active network info and, for mobile links, its subtype.
 */
package com.soltavik.games.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Tells the kind of the active connection, so downloads start only on a fast one.
 */
public class NetworkUtils {

    public enum NetworkType {
        WIFI, _4G, _3G, _2G, NONE
    }

    private Context context;

    public NetworkUtils(Context context) {
        this.context = context;
    }

    public NetworkType getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as no active network.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not connected also counts as NONE.
        if (networkInfo == null || !networkInfo.isConnected()) return NetworkType.NONE;
        // Any connection other than mobile (Wi-Fi, ethernet) counts as Wi-Fi.
        if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) return NetworkType.WIFI;

        // Mobile subtypes map to a generation: LTE and NR give 4G; the UMTS, EVDO and HSPA
        // families, eHRPD and TD-SCDMA give 3G; anything else gives 2G. For example, an HSPAP link
        // reports _3G.
        switch (networkInfo.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType._4G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType._3G;
            default:
                // GPRS, EDGE, CDMA, 1xRTT, iDEN and unknown subtypes.
                return NetworkType._2G;
        }
    }
}
