/*
 * Starts the Baidu ads SDK for this adapter. initialize first copies the four consent flags from
 * the config into Baidu's permission settings. It then builds a config with the media id and name
 * and calls init. Baidu's listener sets the shared initSuccess flag before forwarding the result,
 * so the package's loaders proceed only after a success. The static methods report the pinned and
 * the linked Baidu versions and fixed rule values.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.content.Context;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.MobadsPermissionSettings;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 百度相关SDK初始化
 */
public class TapBDManagerHolder implements AdapterInitializer {
    /**
     * Fixed here, so it can differ from the version dirichletActualPartnerVersion reads from the
     * linked SDK.
     */
    private static final String SUPPORTED_BD_VERSION = "9.3.9";

    /** Read by every loader in this package, which fail with 9999 while it is false. */
    static AtomicBoolean initSuccess = new AtomicBoolean(false);

    @Override
    public void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback) {
        // Set before the builder runs, so the consent values are in place when Baidu initializes.
        MobadsPermissionSettings.setPermissionReadDeviceID(config.isCanUsePhoneState());
        MobadsPermissionSettings.setPermissionLocation(config.isCanUseLocation());
        MobadsPermissionSettings.setPermissionStorage(config.isCanUseWriteExternal());
        MobadsPermissionSettings.setPermissionAppList(config.isCanGetInstallList());
        new BDAdConfig.Builder()
                .setAppsid(config.getMediaId())
                .setAppName(config.getMediaName())
                .setBDAdInitListener(new BDAdConfig.BDAdInitListener() {
                    @Override
                    public void success() {
                        initSuccess.set(true);
                        callback.onSuccess();
                    }

                    @Override
                    public void fail() {
                        // Cleared on failure too, so a failed re-init blocks loaders that an
                        // earlier success had let through.
                        initSuccess.set(false);
                        callback.onFailure(-1, "百度SDK初始化失败");
                    }
                })
                .build(context)
                .init();
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config, String key, String value) {
        // Baidu reads no publisher settings after init.
    }

    /**
     * Returns the constant above, not the runtime version that dirichletActualPartnerVersion
     * reports.
     */
    public static String dirichletPinnedPartnerVersion() {
        return SUPPORTED_BD_VERSION;
    }

    public static String dirichletActualPartnerVersion() {
        return BDAdConfig.getSDKVersion();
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
