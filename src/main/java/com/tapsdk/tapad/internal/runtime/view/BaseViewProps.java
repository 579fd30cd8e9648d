package com.tapsdk.tapad.internal.runtime.view;

/**
 * Props every view takes; sizes in dp.
 */
public class BaseViewProps {
    public Float width;
    public Float height;
    public Float left;
    public Float top;
    public String backgroundColor;
    public Boolean visible;
}
