/*
 * Builds AdapterInitConfig instances from the SDK's DirichletAdConfig and JSON projections, and
 * binds the privacy controller into AndroidEnvironmentHost. Both public builders first require a
 * config with a custom controller and validate the publisher settings projection, then call
 * create(), which merges their values with the controller's permission answers. direct() fixes
 * most flags to constants, while fromCoreProjection() reads them from an adapter-init JSON object.
 * refreshPublisherSettings() later updates an existing config's data and personalized-ad flag from
 * a new projection. The device source and raw controller are wrappers that query the custom
 * controller on every call.
 */
package com.tapsdk.tapad.group.adapter;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdLocation;
import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.platform.AndroidEnvironmentHost;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdapterInitConfigFactory {
    /**
     * Fixed theme, download network type and channel values used only by direct().
     */
    private static final int DIRECT_TITLE_BAR_THEME = 0;
    private static final int DIRECT_DOWNLOAD_NETWORK_TYPE = 4;
    private static final int DIRECT_CHANNEL = 999;

    private AdapterInitConfigFactory() {
    }

    /**
     * Rejects a null controller, then registers a TapAdCustomController wrapper around it with
     * AndroidEnvironmentHost.
     */
    public static void bindPrivacyController(DirichletAdCustomController customController) {
        if (customController == null) {
            throw new IllegalArgumentException("missing privacy controller");
        }
        AndroidEnvironmentHost.bindAdnController(rawPrivacyController(customController));
    }

    /**
     * Permission flags are read from the controller once and stored as snapshots in the config,
     * while the device source and raw controller stay live. MAC permission is the AND of the
     * passed flag and the controller's answer; for example, mac true with the controller denying
     * gives false.
     */
    private static AdapterInitConfig create(
            DirichletAdConfig config,
            DirichletAdCustomController controller,
            String mediaId,
            String mediaKey,
            String effectiveData,
            long channel,
            boolean canUseRecordAudio,
            boolean allowShowNotify,
            boolean mac,
            boolean personalServerAd,
            boolean adxServerAd,
            boolean canListeningInstall,
            boolean personalizedAdEnabled,
            int theme,
            int directDownloadNetworkType,
            boolean supportMultiProcess,
            boolean soate) {
        return new AdapterInitConfig(
                mediaId,
                config.mMediaName,
                mediaKey,
                config.mTapClientId,
                effectiveData,
                channel,
                controller.isCanUsePhoneState(),
                controller.isCanUseWifiState(),
                controller.isCanUseWriteExternal(),
                controller.alist(),
                config.mIsDebug,
                controller.isCanUseAndroidId(),
                controller.isCanUseLocation(),
                config.shakeEnabled,
                canUseRecordAudio,
                allowShowNotify,
                mac && controller.isCanUsePhoneMacAddress(),
                personalServerAd,
                personalizedAdEnabled,
                adxServerAd,
                canListeningInstall,
                theme,
                directDownloadNetworkType,
                supportMultiProcess,
                soate,
                deviceSource(controller),
                rawPrivacyController(controller));
    }

    /**
     * Uses the config's own media id (via String.valueOf) and media key, and channel 999. Record
     * audio, notify, MAC, personal server ad, adx server ad, install listening and soate are set
     * true and multi-process false. Only the effective data and personalized-ad state come from
     * the projection.
     */
    public static AdapterInitConfig direct(
            DirichletAdConfig config,
            JSONObject publisherSettings) throws JSONException {
        // The controller check and projection validation both run before any value is read, so bad
        // input throws before a config is built.
        DirichletAdCustomController controller = requireController(config);
        validatePublisherProjection(publisherSettings);
        return create(
                config,
                controller,
                String.valueOf(config.mMediaId),
                config.mMediaKey,
                publisherSettings.getString("effective_data"),
                DIRECT_CHANNEL,
                true,
                true,
                true,
                true,
                true,
                true,
                publisherSettings.getBoolean("is_personalized_ad_enabled"),
                DIRECT_TITLE_BAR_THEME,
                DIRECT_DOWNLOAD_NETWORK_TYPE,
                false,
                true);
    }

    /**
     * Checks adapterInit for null first. The media key is always empty here. The network media id,
     * channel, feature flags, theme and download network type come from adapterInit, and a missing
     * key throws JSONException.
     */
    public static AdapterInitConfig fromCoreProjection(
            JSONObject adapterInit,
            DirichletAdConfig config,
            JSONObject publisherSettings) throws JSONException {
        if (adapterInit == null) {
            throw new IllegalArgumentException("missing adapter init projection");
        }
        DirichletAdCustomController controller = requireController(config);
        validatePublisherProjection(publisherSettings);
        return create(
                config,
                controller,
                adapterInit.getString("network_media_id"),
                "",
                publisherSettings.getString("effective_data"),
                adapterInit.getLong("channel"),
                adapterInit.getBoolean("is_can_user_record_audio"),
                adapterInit.getBoolean("is_allow_show_notify"),
                adapterInit.getBoolean("is_can_use_phone_mac_address"),
                adapterInit.getBoolean("is_personal_sever_ad"),
                adapterInit.getBoolean("is_adx_server_ad"),
                adapterInit.getBoolean("is_can_listening_install"),
                publisherSettings.getBoolean("is_personalized_ad_enabled"),
                adapterInit.getInt("theme"),
                adapterInit.getInt("direct_download_net_type"),
                adapterInit.getBoolean("is_support_multi_process"),
                adapterInit.getBoolean("is_soate"));
    }

    /**
     * A null config is ignored without validating the projection. Otherwise the projection must
     * pass validation before either value is applied.
     */
    public static void refreshPublisherSettings(
            AdapterInitConfig config,
            JSONObject publisherSettings) throws JSONException {
        if (config == null) {
            return;
        }
        validatePublisherProjection(publisherSettings);
        config.refreshRuntimeSettings(
                publisherSettings.getString("effective_data"),
                publisherSettings.getBoolean("is_personalized_ad_enabled"));
    }

    private static DirichletAdCustomController requireController(DirichletAdConfig config) {
        if (config == null || config.mCustomController == null) {
            throw new IllegalArgumentException("missing SDK config facts");
        }
        return config.mCustomController;
    }

    /**
     * Accepts only a non-null projection with schema_version 1, owner shared_rust and kind
     * publisher_settings. A missing key throws JSONException from its getter rather than
     * IllegalArgumentException.
     */
    private static void validatePublisherProjection(JSONObject publisherSettings)
            throws JSONException {
        if (publisherSettings == null
                || publisherSettings.getInt("schema_version") != 1
                || !"shared_rust".equals(publisherSettings.getString("owner"))
                || !"publisher_settings".equals(publisherSettings.getString("kind"))) {
            throw new IllegalArgumentException("invalid publisher settings projection");
        }
    }

    /**
     * Each call goes back to the controller, so later controller answers are reflected. Location
     * is copied field by field into an AdapterLocation, and null stays null. IMEI is empty unless
     * the controller allows phone state, while OAID comes from the OaidHelper singleton without
     * consulting controller flags.
     */
    private static AdapterInitConfig.DeviceSource deviceSource(
            DirichletAdCustomController controller) {
        return new AdapterInitConfig.DeviceSource() {
            @Override
            public AdapterLocation getLocation() {
                DirichletAdLocation location = controller.getDirichletAdLocation();
                return location == null
                        ? null
                        : new AdapterLocation(location.latitude, location.longitude, location.accuracy);
            }

            @Override
            public String getImei() {
                return controller.isCanUsePhoneState() ? controller.getDevImei() : "";
            }

            @Override
            public String getOaid() {
                return OaidHelper.getInstance().getOaid();
            }
        };
    }

    /**
     * Forwards each permission check, alist, OAID and location to the controller, converting a
     * Dirichlet location into a TapAdLocation and keeping null as null. getDevImei always returns
     * empty.
     */
    private static TapAdCustomController rawPrivacyController(
            DirichletAdCustomController controller) {
        return new TapAdCustomController() {
            @Override
            public boolean isCanUseWifiState() {
                return controller.isCanUseWifiState();
            }

            @Override
            public String getDevImei() {
                return "";
            }

            @Override
            public boolean alist() {
                return controller.alist();
            }

            @Override
            public String getDevOaid() {
                return controller.getDevOaid();
            }

            @Override
            public TapAdLocation getTapAdLocation() {
                DirichletAdLocation location = controller.getDirichletAdLocation();
                return location == null
                        ? null
                        : new TapAdLocation(location.latitude, location.longitude, location.accuracy);
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return controller.isCanUseWriteExternal();
            }

            @Override
            public boolean isCanUseAndroidId() {
                return controller.isCanUseAndroidId();
            }

            @Override
            public boolean isCanUseLocation() {
                return controller.isCanUseLocation();
            }

            @Override
            public boolean isCanUsePhoneMacAddress() {
                return controller.isCanUsePhoneMacAddress();
            }

            @Override
            public boolean isCanUsePhoneState() {
                return controller.isCanUsePhoneState();
            }

            @Override
            public boolean isCanUseSensor() {
                return controller.isCanUseSensor();
            }

            @Override
            public boolean isCanUseSsid() {
                return controller.isCanUseSsid();
            }

            @Override
            public boolean isCanUseOaid() {
                return controller.isCanUseOaid();
            }

            @Override
            public boolean isCanUseBssid() {
                return controller.isCanUseBssid();
            }
        };
    }
}
