// Stand-in for the native methods of WasmModule (the WASM engine can't be had here): a Robolectric
// shadow that forwards each native to NativeCore.
package com.tapsdk.tapad.internal.runtime;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WasmModule.class)
public class ShadowWasmModule {
    @Implementation
    protected static boolean nativeHasFunction(long handle, String function) {
        return NativeCore.hasFunction(handle, function);
    }

    @Implementation
    protected static int nativeCall(long handle, String function, Object[] args) {
        return NativeCore.call(handle, function, args);
    }

    @Implementation
    protected static byte[] nativeSecurityExec(long handle, int command, byte[] input) {
        return NativeCore.securityExec(handle, command, input);
    }

    @Implementation
    protected static boolean nativeRecordMotion(long handle, String adId, int action, float x, float y, long t) {
        return NativeCore.recordMotion(handle, adId, action, x, y, t);
    }
}
