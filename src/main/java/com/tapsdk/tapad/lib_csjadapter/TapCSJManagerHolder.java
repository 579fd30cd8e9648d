/*
 * Starts the CSJ SDK from the adapter's init config and records the outcome in a static flag that
 * the loaders check before requesting ads. initialize() first refuses when a previously stored app
 * id differs from the configured media id. It then converts the allowed-download network bitmask
 * into an int array and builds the SDK config with a privacy controller whose answers mostly come
 * from the config. Finally it registers a start callback that sets initSuccess and reports to the
 * caller. The static dirichlet* methods expose pinned and running SDK versions, version rules, a
 * capability mask and a page-size platform check.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.group.adapter.AdapterLocation;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import f3.c0_2;
import f3.m_2;
import f3.r_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import m3.b_2;
import m3.d_2;

/**
 * 穿山甲相关SDK初始化
 */
public class TapCSJManagerHolder implements AdapterInitializer {

    // 适配的穿山甲SDK版本
    private static final String SUPPORTED_CSJ_VERSION = "7.8.1.5";

    /**
     * Shared by the loaders. It stays false until the start callback reports success, and goes
     * back to false on failure.
     */
    static AtomicBoolean initSuccess = new AtomicBoolean(false);

    private static final int MIN_SUPPORTED_SDK_INT = 24;


    /**
     * 页大小为16KB的平台不支持
     */
    public static boolean dirichletPlatformSupported() {
        // Returns false only when the system page size is exactly 16384 bytes; any other page size
        // counts as supported.
        return Os.sysconf(OsConstants._SC_PAGE_SIZE) != 16384L;
    }

    @Override
    public void initialize(Context context, final AdapterInitConfig config, final AdapterInitCallback callback) {
        // A non-empty stored app id that differs from config.getMediaId() stops init with code -1
        // before TTAdSdk is configured. An empty or null stored id, or a matching one, lets init
        // proceed.
        String oldAppId = Utils.getAppId();
        if (!TextUtils.isEmpty(oldAppId) && !config.getMediaId().equals(oldAppId)) {
            String msg = "有历史非Dirichlet聚合穿山甲appId，请迁移";
            Log.e("DirichletAD", msg);
            callback.onFailure(-1, msg + ", 历史old app_id:" + oldAppId);
            return;
        }
        // Each set bit adds one SDK network code in this fixed order: bit 1 gives 1, 2 gives 4, 4
        // gives 2, 8 gives 3, 16 gives 5 and 32 gives 6. Example: a mask of 5 (bits 1 and 4) gives
        // [1, 2]. Bits above 32 are ignored.
        List<Integer> cacheDisplayList = new ArrayList<>();
        // 将允许直接下载的网络类型位掩码转换为穿山甲的网络类型
        if ((config.getDirectDownloadNetworkType() & 1) != 0) {
            cacheDisplayList.add(1);
        }
        if ((config.getDirectDownloadNetworkType() & 2) != 0) {
            cacheDisplayList.add(4);
        }
        if ((config.getDirectDownloadNetworkType() & 4) != 0) {
            cacheDisplayList.add(2);
        }
        if ((config.getDirectDownloadNetworkType() & 8) != 0) {
            cacheDisplayList.add(3);
        }
        if ((config.getDirectDownloadNetworkType() & 16) != 0) {
            cacheDisplayList.add(5);
        }
        if ((config.getDirectDownloadNetworkType() & 32) != 0) {
            cacheDisplayList.add(6);
        }
        // The array has one slot per list entry, or a single slot when no bit was set, so an empty
        // array is never passed on.
        int[] display = new int[cacheDisplayList.isEmpty() ? 1 : cacheDisplayList.size()];
        for (int i = 0; i < cacheDisplayList.size(); i++) {
            display[i] = cacheDisplayList.get(i);
        }
        // With a mask of 0 the single slot is filled with 4, the same code that bit 2 maps to.
        if (cacheDisplayList.isEmpty()) {
            display[0] = 4;
        }
        TTAdSdk.c(context,
            new r_2.b_2()
                // 集成穿山甲平台申请的appid、appname
                .b(config.getMediaId())
                .c(config.getMediaName())
                .j(config.getTheme())
                // 是否允许sdk展示通知栏提示 若设置为false则会导致通知栏不显示下载进度
                .a(config.isAllowShowNotify())
                // 是否开启调试
                .g(config.isDebug())
                // 自定义数据
                 .f(config.getData())
                // 允许直接下载的网络类型
                  .h(display)
                // support multiProcess 配置这个属性提高效率，防止多进程反复初始化
                  .i(config.isSupportMultiProcess())
                .e(new c0_2() {
                    @Override
                    public boolean isCanUseLocation() {
                        // Location use, Wi-Fi state and the MAC address all depend on this one
                        // coarse Wi-Fi location flag.
                        return config.isCanUseCoarseWifiLocation();
                    }

                    @Override
                    public m_2 getTTLocation() {
                        // Returns null when location use is off or no location is configured.
                        // Otherwise it returns a new wrapper that reads latitude and longitude
                        // from the AdapterLocation on each call.
                        if (!config.isCanUseCoarseWifiLocation()) {
                            return null;
                        }
                        AdapterLocation location = config.getLocation();
                        if (location == null) {
                            return null;
                        }
                        return new m_2() {
                            @Override
                            public double getLatitude() {
                                return location.getLatitude();
                            }

                            @Override
                            public double getLongitude() {
                                return location.getLongitude();
                            }
                        };
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return config.isCanUsePhoneState();
                    }

                    @Override
                    public String getDevImei() {
                        return config.getImei();
                    }

                    @Override
                    public String getAndroidId() {
                        // The Android id is always reported as empty, whatever isCanUseAndroidId
                        // returns.
                        return "";
                    }

                    @Override
                    public String getDevOaid() {
                        return config.getOaid();
                    }

                    @Override
                    public boolean isCanUseWifiState() {
                        return config.isCanUseCoarseWifiLocation();
                    }

                    @Override
                    public String getMacAddress() {
                        // When the flag is off, an empty string replaces the base controller's
                        // value.
                        return config.isCanUseCoarseWifiLocation() ? super.getMacAddress() : "";
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return config.isCanUseWriteExternal();
                    }

                    @Override
                    public boolean isCanUseAndroidId() {
                        return config.isCanUseAndroidId();
                    }

                    @Override
                    public b_2 getMediationPrivacyConfig() {
                        // A null or empty IMEI gives an empty list, and any other IMEI a
                        // one-element list. The app list is always empty. The personalization
                        // setting drives both flags: enabled means not limited with programmatic
                        // recommendation on, and disabled is the reverse.
                        return new d_2() {
                            @Override
                            public List<String> getCustomDevImeis() {
                                String imei = config.getImei();
                                return TextUtils.isEmpty(imei) ? Collections.emptyList() : Collections.singletonList(imei);
                            }

                            @Override
                            public List<String> getCustomAppList() {
                                return Collections.emptyList();
                            }

                            @Override
                            public boolean isLimitPersonalAds() {
                                return !config.isPersonalizedAdEnabled();
                            }

                            @Override
                            public boolean isProgrammaticRecommend() {
                                return config.isPersonalizedAdEnabled();
                            }
                        };
                    }

                    @Override
                    public boolean isCanUsePermissionRecordAudio() {
                        return config.isCanUseRecordAudio();
                    }

                    @Override
                    public boolean alist() {
                        return config.isCanGetInstallList();
                    }

                    @Override
                    public Map<String, Object> userPrivacyConfig() {
                        Map<String, Object> map = new HashMap<>();
                        // "mcod" is always "0"; "motion_info" is "1" only when sensor use is
                        // allowed.
                        map.put("mcod", "0");
                        map.put("motion_info", config.isCanUseSensor() ? "1" : "0");
                        return map;
                    }
                })
                .d()
        );

        // The init outcome arrives through this callback, and loaders that run before success, or
        // after a failure, refuse with code 9999.
        TTAdSdk.g(new TTAdSdk.a_2() {

            @Override
            public void fail(int code, String msg) {
                // Resetting to false means a failed re-init blocks loading even if an earlier init
                // had succeeded.
                initSuccess.set(false);
                callback.onFailure(code, msg);
            }

            @Override
            public void success() {
                initSuccess.set(true);
                callback.onSuccess();
            }
        });
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config, String settings, String optionalDeclarationUrl) {
        // Only config.getData() is sent, through the same builder setter used for custom data
        // during init.
        TTAdSdk.h(new r_2.b_2().f(config.getData()).d());
    }

    /**
     * Returns the pinned constant, while dirichletActualPartnerVersion returns the version
     * reported by the running SDK.
     */
    public static String dirichletPinnedPartnerVersion() {
        return SUPPORTED_CSJ_VERSION;
    }

    public static int dirichletPartnerVersionRule() {
        return 1;
    }


    public static String dirichletActualPartnerVersion() {
        return TTAdSdk.a().getSDKVersion();
    }

    public static int dirichletAdapterVersionRule() {
        return 1;
    }


    public static int dirichletCapabilityMask() {
        return 63;
    }
}
