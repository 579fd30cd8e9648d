/*
 * Holds the initialization settings passed to ad network adapters: identifiers, channel,
 * permission flags, theme and download options, a device source and a raw privacy controller. Many
 * permission getters AND a stored flag with AndroidPrivacyPolicy checks. The Wi-Fi and sensor
 * getters also consult the raw controller, so a result is true only when every layer allows it.
 * Device values (IMEI, location, OAID) are fetched on demand through DeviceSource, gated by those
 * checks. Only the data string and the personalized-ad flag change after construction, through
 * refreshRuntimeSettings; they are volatile so readers on other threads see the update.
 */
package com.tapsdk.tapad.group.adapter;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;

public final class AdapterInitConfig {
    /**
     * Supplies device values on request. AdapterInitConfig calls it only after its own permission
     * checks pass, and treats a null source as giving empty or null results.
     */
    public interface DeviceSource {
        String getImei();

        AdapterLocation getLocation();

        String getOaid();
    }

    private final String mediaId;
    private final String mediaName;
    private final String mediaKey;
    private final String tapClientId;
    private volatile String data;
    private final long channel;
    private final boolean canUsePhoneState;
    private final boolean canUseWifiState;
    private final boolean canUseWriteExternal;
    private final boolean canGetInstallList;
    private final boolean debug;
    private final boolean canUseAndroidId;
    private final boolean canUseLocation;
    private final boolean enableShake;
    private final boolean canUseRecordAudio;
    private final boolean allowShowNotify;
    private final boolean canUsePhoneMacAddress;
    private final boolean personalServerAdAllowed;
    private volatile boolean personalizedAdEnabled;
    private final boolean adxServerAd;
    private final boolean canListenForInstalls;
    private final int theme;
    private final int directDownloadNetworkType;
    private final boolean supportMultiProcess;
    private final boolean soate;
    /**
     * May be null, as minimal() passes. Every getter that uses it checks for null first.
     */
    private final DeviceSource deviceSource;
    /**
     * May be null. The BSSID, SSID and sensor checks treat null as denied, and
     * getRawPrivacyController substitutes a deny-all controller.
     */
    private final TapAdCustomController rawPrivacyController;

    public AdapterInitConfig(
            String mediaId,
            String mediaName,
            String mediaKey,
            String tapClientId,
            String data,
            long channel,
            boolean canUsePhoneState,
            boolean canUseWifiState,
            boolean canUseWriteExternal,
            boolean canGetInstallList,
            boolean debug,
            boolean canUseAndroidId,
            boolean canUseLocation,
            boolean enableShake,
            boolean canUseRecordAudio,
            boolean allowShowNotify,
            boolean canUsePhoneMacAddress,
            boolean personalServerAdAllowed,
            boolean personalizedAdEnabled,
            boolean adxServerAd,
            boolean canListenForInstalls,
            int theme,
            int directDownloadNetworkType,
            boolean supportMultiProcess,
            boolean soate,
            DeviceSource deviceSource,
            TapAdCustomController rawPrivacyController) {
        // Null strings are stored as empty, so the string getters for these fields never return
        // null.
        this.mediaId = safe(mediaId);
        this.mediaName = safe(mediaName);
        this.mediaKey = safe(mediaKey);
        this.tapClientId = safe(tapClientId);
        this.data = safe(data);
        this.channel = channel;
        this.canUsePhoneState = canUsePhoneState;
        this.canUseWifiState = canUseWifiState;
        this.canUseWriteExternal = canUseWriteExternal;
        this.canGetInstallList = canGetInstallList;
        this.debug = debug;
        this.canUseAndroidId = canUseAndroidId;
        this.canUseLocation = canUseLocation;
        this.enableShake = enableShake;
        this.canUseRecordAudio = canUseRecordAudio;
        this.allowShowNotify = allowShowNotify;
        this.canUsePhoneMacAddress = canUsePhoneMacAddress;
        this.personalServerAdAllowed = personalServerAdAllowed;
        this.personalizedAdEnabled = personalizedAdEnabled;
        this.adxServerAd = adxServerAd;
        this.canListenForInstalls = canListenForInstalls;
        this.theme = theme;
        this.directDownloadNetworkType = directDownloadNetworkType;
        this.supportMultiProcess = supportMultiProcess;
        this.soate = soate;
        this.deviceSource = deviceSource;
        this.rawPrivacyController = rawPrivacyController;
    }

    /**
     * Needs the stored Wi-Fi flag, a non-null raw controller that allows BSSID, and
     * AndroidPrivacyPolicy approval. A null controller short-circuits to false before it is
     * called.
     */
    public boolean isCanUseBssid() {
        return canUseWifiState
                && rawPrivacyController != null
                && rawPrivacyController.isCanUseBssid()
                && AndroidPrivacyPolicy.allowsBssid();
    }

    /**
     * Requires location, BSSID, SSID and MAC permission together. For example, canUseLocation true
     * but canUseWifiState false makes both the BSSID and SSID checks false, so the result is
     * false.
     */
    public boolean isCanUseCoarseWifiLocation() {
        return isCanUseLocation()
                && isCanUseBssid()
                && isCanUseSsid()
                && isCanUsePhoneMacAddress();
    }

    /**
     * Has no stored flag of its own. It depends only on the raw controller and
     * AndroidPrivacyPolicy, and is false when the controller is null.
     */
    public boolean isCanUseSensor() {
        return rawPrivacyController != null
                && rawPrivacyController.isCanUseSensor()
                && AndroidPrivacyPolicy.allowsSensor();
    }

    public boolean isCanUseSsid() {
        return canUseWifiState
                && rawPrivacyController != null
                && rawPrivacyController.isCanUseSsid()
                && AndroidPrivacyPolicy.allowsSsid();
    }

    /**
     * Replaces only the two volatile fields; every other setting keeps its constructed value. A
     * null data string is stored as empty.
     */
    public void refreshRuntimeSettings(String data, boolean personalizedAdEnabled) {
        this.data = safe(data);
        this.personalizedAdEnabled = personalizedAdEnabled;
    }

    /**
     * Builds a config with every permission and feature flag false except debug. Channel, theme
     * and download network type are 0, key, client id and data are empty, and there is no device
     * source or controller, so the device getters return empty or null.
     */
    public static AdapterInitConfig minimal(
            String mediaId,
            String mediaName,
            boolean debug) {
        return new AdapterInitConfig(
                mediaId,
                mediaName,
                "",
                "",
                "",
                0L,
                false,
                false,
                false,
                false,
                debug,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                0,
                0,
                false,
                false,
                null,
                null);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    public long getChannel() {
        return channel;
    }

    public String getData() {
        return data;
    }

    public int getDirectDownloadNetworkType() {
        return directDownloadNetworkType;
    }

    /**
     * Returns empty when phone state is not allowed or there is no source. A null IMEI from the
     * source is also turned into empty.
     */
    public String getImei() {
        return canUsePhoneState && deviceSource != null
                ? safe(deviceSource.getImei())
                : "";
    }

    /**
     * Returns null, not an empty location, when location is disallowed by the flag or policy or
     * there is no source.
     */
    public AdapterLocation getLocation() {
        return isCanUseLocation() && deviceSource != null
                ? deviceSource.getLocation()
                : null;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public String getMediaName() {
        return mediaName;
    }

    /**
     * Unlike IMEI, this is gated only by AndroidPrivacyPolicy and the presence of a source, not by
     * a stored flag.
     */
    public String getOaid() {
        return AndroidPrivacyPolicy.allowsOaid() && deviceSource != null
                ? deviceSource.getOaid()
                : "";
    }

    /**
     * Never returns null. Without a controller it returns a new anonymous controller on each call,
     * whose overridden permission checks all return false and whose IMEI is empty.
     */
    public TapAdCustomController getRawPrivacyController() {
        return rawPrivacyController != null ? rawPrivacyController : new TapAdCustomController() {
            @Override
            public boolean isCanUseWifiState() {
                return false;
            }

            @Override
            public String getDevImei() {
                return "";
            }

            @Override
            public boolean alist() {
                return false;
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return false;
            }

            @Override
            public boolean isCanUseAndroidId() {
                return false;
            }

            @Override
            public boolean isCanUseLocation() {
                return false;
            }

            @Override
            public boolean isCanUsePhoneMacAddress() {
                return false;
            }

            @Override
            public boolean isCanUsePhoneState() {
                return false;
            }

            @Override
            public boolean isCanUseSensor() {
                return false;
            }

            @Override
            public boolean isCanUseSsid() {
                return false;
            }

            @Override
            public boolean isCanUseOaid() {
                return false;
            }

            @Override
            public boolean isCanUseBssid() {
                return false;
            }
        };
    }

    public String getTapClientId() {
        return tapClientId;
    }

    public int getTheme() {
        return theme;
    }

    public boolean isAdxServerAd() {
        return adxServerAd;
    }

    public boolean isAllowShowNotify() {
        return allowShowNotify;
    }

    /**
     * Both the stored flag and AndroidPrivacyPolicy must allow installed-app access.
     */
    public boolean isCanGetInstallList() {
        return canGetInstallList && AndroidPrivacyPolicy.allowsInstalledApps();
    }

    /**
     * Install listening also requires install-list access, so a true canListenForInstalls alone
     * yields false if that policy check fails.
     */
    public boolean isCanListeningInstall() {
        return canListenForInstalls && isCanGetInstallList();
    }

    public boolean isCanUseAndroidId() {
        return canUseAndroidId && AndroidPrivacyPolicy.allowsAndroidId();
    }

    public boolean isCanUseLocation() {
        return canUseLocation && AndroidPrivacyPolicy.allowsLocation();
    }

    /**
     * This and the following flag getters return the stored value unchanged, with no
     * AndroidPrivacyPolicy check, unlike the location and Android ID getters.
     */
    public boolean isCanUsePhoneMacAddress() {
        return canUsePhoneMacAddress;
    }

    public boolean isCanUsePhoneState() {
        return canUsePhoneState;
    }

    public boolean isCanUseRecordAudio() {
        return canUseRecordAudio;
    }

    public boolean isCanUseWifiState() {
        return canUseWifiState;
    }

    public boolean isCanUseWriteExternal() {
        return canUseWriteExternal;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isEnableShake() {
        return enableShake;
    }

    /**
     * True only when personalized ads are currently enabled and personal server ads were allowed
     * at construction. A refresh that disables personalized ads turns this off.
     */
    public boolean isPersonalServerAd() {
        return personalizedAdEnabled && personalServerAdAllowed;
    }

    public boolean isPersonalizedAdEnabled() {
        return personalizedAdEnabled;
    }

    public boolean isSoate() {
        return soate;
    }

    public boolean isSupportMultiProcess() {
        return supportMultiProcess;
    }
}
