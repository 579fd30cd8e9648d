package com.tapsdk.tapad.internal.runtime;

import android.app.Application;
import android.content.Context;

/** Facts about the device and this process that the Core and the reward capsule read. */
public final class AndroidDeviceFacts {
    private AndroidDeviceFacts() {
    }

    public static String processName(Context context) {
        String name = Application.getProcessName();
        return name == null || name.isEmpty() ? context.getPackageName() : name;
    }
}
