// Stand-in for the GDT SDK's init entry (com.qq.e.comm.managers.GDTAdSdk): start answers from the
// app id given to initWithoutStart.
package com.qq.e.comm.managers;

import android.content.Context;

public final class GDTAdSdk {
    /** The GDT SDK version this stand-in reports. */
    public static volatile String sdkVersion = "4.640.1510";
    public static volatile String appId;

    private GDTAdSdk() {
    }

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(OnStartListener listener) {
        if (appId == null || appId.isEmpty()) {
            listener.onStartFailed(new IllegalStateException("gdt: appId missing"));
        } else {
            listener.onStartSuccess();
        }
    }

    public static String getSDKVersion() {
        return sdkVersion;
    }
}
