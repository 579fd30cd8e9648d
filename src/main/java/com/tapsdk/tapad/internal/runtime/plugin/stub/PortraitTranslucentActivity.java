/*
 * A BaseAdActivity subclass whose only change is reporting a translucent window.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

public class PortraitTranslucentActivity extends BaseAdActivity {
    @Override
    public boolean isTranslucentWindow() {
        return true;
    }
}
