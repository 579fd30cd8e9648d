/*
 * Maps the device's install-permission situation to one of three states, asking the package
 * manager only on Android O and later.
 */
package com.tapsdk.tapad.internal.install;

import android.content.Context;
import android.os.Build;

/**
 * Whether the app may ask the system to install packages.
 */
public final class InstallPermissionCompat {
    public enum State { NOT_REQUIRED, GRANTED, DENIED }

    private InstallPermissionCompat() {
    }

    public static State getState(Context context) {
        // canRequestPackageInstalls exists only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return State.NOT_REQUIRED;
        return context.getPackageManager().canRequestPackageInstalls() ? State.GRANTED : State.DENIED;
    }
}
