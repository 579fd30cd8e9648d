/*
 * The shared view props plus an image's scale type and tint colour.
 */
package com.tapsdk.tapad.internal.runtime.view;

public class ImageViewProps extends BaseViewProps {
    public String scaleType;
    public String tintColor;
}
