// Stand-in for the direct ADN SDK's feed render option (com.tapsdk.tapad.feed.FeedOption).
package com.tapsdk.tapad.feed;

public class FeedOption {
    public final int expressWidth;
    public final int expressHeight;
    public final VideoOption videoOption;

    FeedOption(Builder b) {
        expressWidth = b.width;
        expressHeight = b.height;
        videoOption = b.videoOption;
    }

    public static class Builder {
        private int width;
        private int height;
        private VideoOption videoOption;

        public Builder expressWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder expressHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder videoOption(VideoOption videoOption) {
            this.videoOption = videoOption;
            return this;
        }

        public FeedOption build() {
            return new FeedOption(this);
        }
    }
}
