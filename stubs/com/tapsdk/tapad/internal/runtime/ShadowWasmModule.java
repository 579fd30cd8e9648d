// Stand-in for the native methods of WasmModule (the WASM engine can't be had here): a Robolectric
// shadow that forwards each native to NativeCore; security modules run ident's IoniaSecurityModule.
package com.tapsdk.tapad.internal.runtime;

import android.view.MotionEvent;

import com.taptap.stubs.ionia.IoniaSecurityModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import okhttp3.Request;

/**
 * Handles name either a NativeCore module or a security module. When NativeCore has no security
 * module for the handle, the security natives here return null or false.
 */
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
        IoniaSecurityModule module = NativeCore.security(handle);
        return module == null ? null : module.exec(command, input);
    }

    @Implementation
    protected static Request nativeBuildSecurityHttpRequest(long handle, int command, byte[] input, String baseUrl,
                                                            String path, String mediaId) {
        IoniaSecurityModule module = NativeCore.security(handle);
        return module == null ? null : module.buildHttpRequest(command, input, baseUrl, path, mediaId);
    }

    @Implementation
    protected static boolean nativeRecordMotion(long handle, String adId, MotionEvent event) {
        IoniaSecurityModule module = NativeCore.security(handle);
        return module != null && module.recordMotionEvent(adId, event);
    }
}
