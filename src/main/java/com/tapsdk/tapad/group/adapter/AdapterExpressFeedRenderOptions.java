/*
 * Immutable size and playback settings for a template session's render call.
 * MediationBannerSession fills width and height with pixels converted from dp and sets
 * autoPlayAlways to true.
 */
package com.tapsdk.tapad.group.adapter;

public final class AdapterExpressFeedRenderOptions {
    private final int width;
    private final int height;
    private final boolean autoPlayAlways;

    public AdapterExpressFeedRenderOptions(int width, int height, boolean autoPlayAlways) {
        this.width = width;
        this.height = height;
        this.autoPlayAlways = autoPlayAlways;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isAutoPlayAlways() {
        return autoPlayAlways;
    }
}
