// Stand-in for the direct ADN SDK's video option (com.tapsdk.tapad.feed.VideoOption).
package com.tapsdk.tapad.feed;

public class VideoOption {
    public enum AutoPlayPolicy {
        ALWAYS,
        WIFI
    }

    public AutoPlayPolicy autoPlayPolicy = AutoPlayPolicy.ALWAYS;

    public static class Builder {
        private final VideoOption option = new VideoOption();

        public Builder autoPlayPolicy(AutoPlayPolicy policy) {
            option.autoPlayPolicy = policy;
            return this;
        }

        public VideoOption build() {
            return option;
        }
    }
}
