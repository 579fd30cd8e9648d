/*
 * Holds the host's SDK setup in public fields, reachable only through the nested Builder because
 * the constructor is private. Every Builder method writes one field of a single shared instance
 * and returns the builder for chaining. build returns that same instance, so setters called after
 * build, or a second build, change the config already handed out. Unset fields keep their Java
 * defaults except shake, which starts enabled, and the init timeout, which starts at 10000 ms.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

@KeepForSdk
public class DirichletAdConfig {
    public long mMediaId;
    public String mMediaName;
    public String mMediaKey;
    public boolean mIsDebug;
    public String mTapClientId;
    public boolean shakeEnabled = true;
    public DirichletAdCustomController mCustomController;
    public String data;
    public long initTimeoutMs = 10_000L;

    private DirichletAdConfig() {
    }

    @KeepForSdk
    public static class Builder {
        private final DirichletAdConfig config = new DirichletAdConfig();

        public Builder withMediaId(long mediaId) {
            config.mMediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            config.mMediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            config.mMediaKey = mediaKey;
            return this;
        }

        public Builder enableDebug(boolean debug) {
            config.mIsDebug = debug;
            return this;
        }

        public Builder withTapClientId(String tapClientId) {
            config.mTapClientId = tapClientId;
            return this;
        }

        public Builder withCustomController(DirichletAdCustomController controller) {
            config.mCustomController = controller;
            return this;
        }

        public Builder withData(String data) {
            config.data = data;
            return this;
        }

        public Builder shakeEnabled(boolean enabled) {
            config.shakeEnabled = enabled;
            return this;
        }

        public Builder withInitTimeoutMs(long timeoutMs) {
            config.initTimeoutMs = timeoutMs;
            return this;
        }

        /** A host without its own privacy controller gets the defaults. */
        public DirichletAdConfig build() {
            // With no controller set, an anonymous subclass that overrides nothing is installed,
            // so every permission and value comes from the base defaults.
            if (config.mCustomController == null) {
                config.mCustomController = new DirichletAdCustomController() {
                };
            }
            return config;
        }
    }
}
