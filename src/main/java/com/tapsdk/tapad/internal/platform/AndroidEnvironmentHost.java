/*
 * Keeps the bound controller and a cached Android ID in volatile statics. Binding a controller
 * notifies AndroidPrivacyPolicy, and refreshAdRequestIdentifierCache must be called again to
 * update the cached ID.
 */
package com.tapsdk.tapad.internal.platform;

import android.content.Context;
import android.provider.Settings;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;

/** Holds the host's privacy controller and the ad-request identifiers it allows. */
public final class AndroidEnvironmentHost {
    private static volatile TapAdCustomController controller;
    private static volatile String androidId = "";

    private AndroidEnvironmentHost() {
    }

    public static void bindAdnController(TapAdCustomController customController) {
        controller = customController;
        // Listeners run and the OAID generation advances on every bind, including a rebind of the
        // same controller.
        AndroidPrivacyPolicy.onPolicyChanged();
    }

    public static TapAdCustomController adnController() {
        return controller;
    }

    /** Re-reads the identifiers, keeping only those the controller allows. */
    public static void refreshAdRequestIdentifierCache(Context context) {
        TapAdCustomController c = controller;
        String id = "";
        // Without a context, a controller or Android ID consent, the cache is reset to empty, so a
        // withdrawn consent clears an earlier value.
        if (context != null && c != null && c.isCanUseAndroidId()) {
            String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            id = value == null ? "" : value;
        }
        androidId = id;
    }

    public static String androidId() {
        return androidId;
    }
}
