// Stand-in for the direct ADN SDK's init config and its builder (com.tapsdk.tapad.TapAdConfig).
package com.tapsdk.tapad;

public class TapAdConfig {
    public long mediaId;
    public String mediaName;
    public String mediaKey;
    public boolean debug;
    public String mediaVersion;
    public String gameChannel;
    public String tapClientId;
    public TapAdCustomController customController;
    public String aggregationChannel;
    public String data;
    public boolean shakeEnabled;

    public static class Builder {
        private final TapAdConfig config = new TapAdConfig();

        public Builder withMediaId(long id) {
            config.mediaId = id;
            return this;
        }

        public Builder withMediaName(String name) {
            config.mediaName = name;
            return this;
        }

        public Builder withMediaKey(String key) {
            config.mediaKey = key;
            return this;
        }

        public Builder enableDebug(boolean debug) {
            config.debug = debug;
            return this;
        }

        public Builder withMediaVersion(String version) {
            config.mediaVersion = version;
            return this;
        }

        public Builder withGameChannel(String channel) {
            config.gameChannel = channel;
            return this;
        }

        public Builder withTapClientId(String id) {
            config.tapClientId = id;
            return this;
        }

        public Builder withCustomController(TapAdCustomController controller) {
            config.customController = controller;
            return this;
        }

        public Builder withAggregationChannel(String channel) {
            config.aggregationChannel = channel;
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

        public TapAdConfig build() {
            return config;
        }
    }
}
