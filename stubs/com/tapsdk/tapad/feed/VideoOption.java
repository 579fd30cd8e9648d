// Stand-in for the direct ADN SDK's feed video option (com.tapsdk.tapad.feed.VideoOption).
package com.tapsdk.tapad.feed;

public class VideoOption {
    public enum AutoPlayPolicy { ALWAYS, WIFI, NEVER }

    public final AutoPlayPolicy autoPlayPolicy;

    VideoOption(AutoPlayPolicy autoPlayPolicy) {
        this.autoPlayPolicy = autoPlayPolicy;
    }

    public static class Builder {
        private AutoPlayPolicy policy = AutoPlayPolicy.WIFI;

        public Builder autoPlayPolicy(AutoPlayPolicy policy) {
            this.policy = policy;
            return this;
        }

        public VideoOption build() {
            return new VideoOption(policy);
        }
    }
}
