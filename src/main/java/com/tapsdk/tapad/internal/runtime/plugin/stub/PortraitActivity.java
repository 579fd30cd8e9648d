/*
 * A distinct activity class that inherits everything from BaseAdActivity unchanged.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

public class PortraitActivity extends BaseAdActivity {
}
