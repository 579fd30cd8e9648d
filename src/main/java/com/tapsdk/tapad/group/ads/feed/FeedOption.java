/*
 * Holds an express feed ad's width and height and its video options; by default it fills the
 * parent's width, wraps the content height, and leaves videoOption null.
 */
package com.tapsdk.tapad.group.ads.feed;

import android.view.ViewGroup;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

@KeepForSdk
public class FeedOption {
    public int expressWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    public int expressHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    public VideoOption videoOption;

    /**
     * The builder changes one instance, and build returns that same object rather than a copy, so
     * setters called after build still change it.
     */
    public static class Builder {
        private final FeedOption option = new FeedOption();

        public Builder expressWidth(int width) {
            option.expressWidth = width;
            return this;
        }

        public Builder expressHeight(int height) {
            option.expressHeight = height;
            return this;
        }

        public Builder videoOption(VideoOption videoOption) {
            option.videoOption = videoOption;
            return this;
        }

        public FeedOption build() {
            return option;
        }
    }
}
