/*
 * Guards telephony queries behind permission checks so callers get 0 instead of an exception when
 * access is missing. hasPhoneStatePermission tries the phone-state permissions in turn by API
 * level. Access also counts as granted when the TelephonyManager reports carrier privileges. The
 * two getters check access first, then read the data or legacy network type and pass any exception
 * to an optional reporter.
 */
package com.tapsdk.tapad.internal.telephony;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;

public final class TelephonyAccessUtils {

    @FunctionalInterface
    public interface ExceptionReporter {
        void onException(Exception e);
    }

    private TelephonyAccessUtils() {}

    private static boolean hasPermission(Context context, String permission) {
        // Checking with this process's own pid and uid tests what the app itself holds; a null
        // permission name counts as not granted.
        return permission != null
                && context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Accepts READ_PHONE_STATE, then READ_BASIC_PHONE_STATE on Android 13+,
     * then READ_PRECISE_PHONE_STATE on Android 12+.
     */
    public static boolean hasPhoneStatePermission(Context context) {
        if (context == null) return false;
        if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && hasPermission(context, "android.permission.READ_BASIC_PHONE_STATE")) {
            return true;
        }
        // API level 31 is Android 12.
        return Build.VERSION.SDK_INT >= 31
                && hasPermission(context, "android.permission.READ_PRECISE_PHONE_STATE");
    }

    private static boolean hasNetworkInfoAccess(Context context, TelephonyManager telephonyManager) {
        if (context == null || telephonyManager == null) return false;
        if (hasPhoneStatePermission(context)) {
            return true;
        }
        try {
            // Consulted only when no phone-state permission is held; a SecurityException from this
            // check counts as no access.
            return telephonyManager.hasCarrierPrivileges();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Lets callers test access before calling the getters, with the same null handling: a null
     * context or manager gives false.
     */
    public static boolean canQueryMobileNetwork(Context context, TelephonyManager telephonyManager) {
        return hasNetworkInfoAccess(context, telephonyManager);
    }

    private static void report(ExceptionReporter reporter, Exception e) {
        if (reporter != null) {
            try {
                // A reporter that throws cannot escape into the getter, which still returns 0.
                reporter.onException(e);
            } catch (Throwable ignored) {}
        }
    }

    @SuppressLint("MissingPermission")
    public static int safeGetDataNetworkType(
            Context context,
            TelephonyManager telephonyManager,
            ExceptionReporter reporter
    ) {
        // 0 is returned both when access is missing and when the call throws; it equals
        // TelephonyManager.NETWORK_TYPE_UNKNOWN.
        if (!hasNetworkInfoAccess(context, telephonyManager)) return 0;
        try {
            return telephonyManager.getDataNetworkType();
        } catch (Exception e) {
            report(reporter, e);
            return 0;
        }
    }

    /**
     * Same access check, exception reporting and 0 fallback as safeGetDataNetworkType, applied to
     * the older getNetworkType call.
     */
    @SuppressLint("MissingPermission")
    public static int safeGetNetworkTypeLegacy(
            Context context,
            TelephonyManager telephonyManager,
            ExceptionReporter reporter
    ) {
        if (!hasNetworkInfoAccess(context, telephonyManager)) return 0;
        try {
            return telephonyManager.getNetworkType();
        } catch (Exception e) {
            report(reporter, e);
            return 0;
        }
    }
}
