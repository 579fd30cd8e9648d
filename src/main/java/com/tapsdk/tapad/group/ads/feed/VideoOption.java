/*
 * Carries a feed video's autoplay policy, ALWAYS unless set otherwise.
 */
package com.tapsdk.tapad.group.ads.feed;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

@KeepForSdk
public class VideoOption {
    public enum AutoPlayPolicy {
        ALWAYS,
        WIFI,
        NEVER
    }

    public AutoPlayPolicy autoPlayPolicy = AutoPlayPolicy.ALWAYS;

    /**
     * build returns the builder's single instance, so later builder calls still change it; a null
     * policy is stored as given.
     */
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
