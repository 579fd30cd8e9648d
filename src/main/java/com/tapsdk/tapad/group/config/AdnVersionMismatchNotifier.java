package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

/** Tells the developer that an ad network SDK is not the version this adapter was built for. */
final class AdnVersionMismatchNotifier {
    private AdnVersionMismatchNotifier() {
    }

    static void notify(Context context, AdNetworkType network, String pinnedVersion,
            String actualVersion, boolean showToast) {
        String message = network.getName() + " SDK 版本 " + actualVersion + " 与适配版本 "
                + pinnedVersion + " 不一致";
        Log.w("DirichletAD", message);
        if (showToast && context != null) {
            AsyncExecutor.runOnMain(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
    }
}
