/*
 * Maps the active network to one of the codes above. getNetworkType checks its transports in the
 * order Wi-Fi, Ethernet, cellular. Only for cellular does it ask the telephony helper for the data
 * network type, which mobileGeneration folds into a generation. Any RuntimeException along the way
 * yields NONE.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.tapsdk.tapad.internal.telephony.TelephonyAccessUtils;

/**
 * The current network as one code: 0 none or unknown, 1 Wi-Fi, 2-5 mobile 2G-5G, 6 Ethernet,
 * 7 mobile of unknown generation (no phone-state access).
 */
public final class NetworkUtils {

    public static final int NONE = 0;
    public static final int WIFI = 1;
    public static final int MOBILE_2G = 2;
    public static final int MOBILE_3G = 3;
    public static final int MOBILE_4G = 4;
    public static final int MOBILE_5G = 5;
    public static final int ETHERNET = 6;
    public static final int MOBILE_UNKNOWN = 7;

    private NetworkUtils() {
    }

    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager and an active network with no capabilities both end in
            // NONE.
            NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) return NONE;
            // Order matters when a network reports several transports: one with both Wi-Fi and
            // cellular counts as WIFI.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return WIFI;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return ETHERNET;
            // A network with none of these three transports, for example one reporting only
            // Bluetooth, is NONE.
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return NONE;
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return mobileGeneration(TelephonyAccessUtils.safeGetDataNetworkType(context, tm, null));
        } catch (RuntimeException e) {
            return NONE;
        }
    }

    /**
     * Groups telephony types into generations. Any type not listed falls to MOBILE_2G, so GPRS or
     * EDGE, or a type this switch does not name, returns 2.
     */
    private static int mobileGeneration(int telephonyType) {
        switch (telephonyType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return MOBILE_UNKNOWN;
            case TelephonyManager.NETWORK_TYPE_NR:
                return MOBILE_5G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is counted as 4G alongside LTE.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return MOBILE_4G;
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
                return MOBILE_3G;
            default:
                return MOBILE_2G;
        }
    }
}
