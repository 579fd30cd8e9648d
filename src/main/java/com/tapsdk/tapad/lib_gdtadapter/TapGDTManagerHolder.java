/*
 * Starts the GDT ads SDK. initialize registers the media id with initWithoutStart, then calls
 * start. Its listener sets the shared initSuccess flag, which this package's loaders check, before
 * passing the result to the host callback. The static methods report the pinned and the linked GDT
 * versions and fixed rule values.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;

import com.qq.e.comm.managers.GDTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 广点通相关SDK初始化
 */
public class TapGDTManagerHolder implements AdapterInitializer {
    private static final String SUPPORTED_GDT_VERSION = "4.640.1510";

    /**
     * Stays false until start succeeds and returns to false on a failed start; the loaders here
     * fail with 9999 while it is false.
     */
    static AtomicBoolean initSuccess = new AtomicBoolean(false);

    @Override
    public void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback) {
        GDTAdSdk.initWithoutStart(context, config.getMediaId());
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                initSuccess.set(true);
                callback.onSuccess();
            }

            @Override
            public void onStartFailed(Exception e) {
                initSuccess.set(false);
                // String.valueOf turns a null exception message into the text "null" instead of
                // passing null.
                callback.onFailure(-1, String.valueOf(e.getMessage()));
            }
        });
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config, String key, String value) {
        // GDT reads no publisher settings after start.
    }

    /**
     * Returns the constant, not the runtime SDK version that dirichletActualPartnerVersion reads.
     */
    public static String dirichletPinnedPartnerVersion() {
        return SUPPORTED_GDT_VERSION;
    }

    public static String dirichletActualPartnerVersion() {
        return GDTAdSdk.getSDKVersion();
    }

    public static int dirichletPartnerVersionRule() {
        return 1;
    }

    public static int dirichletAdapterVersionRule() {
        return 1;
    }

    public static int dirichletCapabilityMask() {
        return 63;
    }

    public static boolean dirichletPlatformSupported() {
        return true;
    }
}
