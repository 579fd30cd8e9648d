package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * Test fake of the MSA SDK's entry point, which MsaImpl reaches by reflection. This JVM is no
 * supported device, so InitSdk returns the device-unsupported code and never calls the listener.
 */
public final class MdidSdkHelper {

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        return 1008612;
    }
}
