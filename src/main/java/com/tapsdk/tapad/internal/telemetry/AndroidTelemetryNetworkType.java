/*
 * Keeps a cached network type that current() returns without any lookup. start runs once per
 * process with the first non-null context. It computes the type immediately through NetworkUtils
 * and then registers a default-network callback, so each availability, loss or capability change
 * recomputes it. Until start runs, current returns 0.
 */
package com.tapsdk.tapad.internal.telemetry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.tapsdk.tapad.internal.utils.NetworkUtils;

final class AndroidTelemetryNetworkType {

    private static final AndroidTelemetryNetworkType INSTANCE = new AndroidTelemetryNetworkType();

    private boolean started;
    /**
     * Volatile because the connectivity callback writes it on a system thread while current may
     * read it from any thread.
     */
    private volatile int currentType;

    private AndroidTelemetryNetworkType() {}

    public static AndroidTelemetryNetworkType getInstance() {
        return INSTANCE;
    }

    public synchronized void start(Context context) {
        if (started || context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        final Context appContext = applicationContext != null ? applicationContext : context;
        // started is set before registration is attempted, so a registration failure is never
        // retried by a later call; the refresh just below still supplies a value.
        started = true;
        refresh(appContext);

        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return;
            }
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    refresh(appContext);
                }

                @Override
                public void onLost(Network network) {
                    refresh(appContext);
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    refresh(appContext);
                }
            };
            // Any Throwable from registration is swallowed, leaving the value from the first
            // refresh in place for good.
            connectivityManager.registerDefaultNetworkCallback(callback);
        } catch (Throwable ignored) {}
    }

    private void refresh(Context context) {
        currentType = NetworkUtils.getNetworkType(context);
    }

    public int current() {
        return currentType;
    }
}
