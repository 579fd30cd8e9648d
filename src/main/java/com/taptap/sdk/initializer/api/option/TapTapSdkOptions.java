/*
 * Immutable holder of the settings every module init task receives through TapTapKit.sdkOptions;
 * TapTapSdk.init builds it from the public options and converts the public language enum to
 * Language.
 */
package com.taptap.sdk.initializer.api.option;

import com.taptap.sdk.initializer.api.model.Language;

/** The options every module's init task is given (a Java class: callers use both getter and property forms). */
public class TapTapSdkOptions {
    private final String clientId;
    private final String clientToken;
    private final int region;
    private final String gameVersion;
    private final boolean enableLog;
    private final Language preferredLanguage;
    private final int screenOrientation;

    /**
     * Arguments are positional: region and screenOrientation are both int, and clientId,
     * clientToken and gameVersion are all Strings, so a swapped pair still compiles; callers must
     * keep this order.
     */
    public TapTapSdkOptions(String clientId, String clientToken, int region, String gameVersion,
                            boolean enableLog, Language preferredLanguage, int screenOrientation) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region;
        this.gameVersion = gameVersion;
        this.enableLog = enableLog;
        this.preferredLanguage = preferredLanguage;
        this.screenOrientation = screenOrientation;
    }

    public String getClientId() { return clientId; }

    public String getClientToken() { return clientToken; }

    public int getRegion() { return region; }

    public String getGameVersion() { return gameVersion; }

    public boolean getEnableLog() { return enableLog; }

    public Language getPreferredLanguage() { return preferredLanguage; }

    public int getScreenOrientation() { return screenOrientation; }
}
