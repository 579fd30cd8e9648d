// Stand-in for the native fallback terminal settler (part of the native runtime, which can't be had
// here): a Robolectric shadow; user close and finished countdown settle CLOSED, host destroy DESTROYED,
// anything else FAILED.
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import com.tapsdk.tapad.internal.runtime.NativeCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.tapsdk.tapad.internal.runtime.plugin.stub.FallbackTerminalSettlement")
public class ShadowFallbackTerminalSettlement {
    @Implementation
    protected static int nativeSettle(byte[] spec, int reason) {
        return NativeCore.settle(spec, reason);
    }
}
