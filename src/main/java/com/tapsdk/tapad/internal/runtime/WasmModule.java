package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import okhttp3.Request;

/**
 * One WASM module loaded by the native runtime, addressed by its handle. Exports are called by
 * name; after unload every call fails (sync) or is dropped (void and async).
 */
public class WasmModule {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String mName;
    private final long mHandle;
    private volatile boolean mUnloaded;

    public WasmModule(String name, long handle) {
        mName = name;
        mHandle = handle;
    }

    public String name() {
        return mName;
    }

    void markUnloaded() {
        mUnloaded = true;
    }

    public boolean isUnloaded() {
        return mUnloaded;
    }

    public boolean hasFunction(String function) {
        return !mUnloaded && function != null && nativeHasFunction(mHandle, function);
    }

    public int callIntSync(String function, Object... args) {
        if (mUnloaded) throw new IllegalStateException("Module unloaded: " + mName);
        return nativeCall(mHandle, function, args);
    }

    public void callVoid(String function, Object... args) {
        if (!mUnloaded) nativeCall(mHandle, function, args);
    }

    /**
     * Runs the export on the runtime queue and hands its result to the callback on the main
     * thread; a queue that is unavailable or a failing call gives -1.
     */
    public void callInt(String function, IntCallback callback, Object... args) {
        boolean queued = DirichletRuntime.getInstance().runOnRuntimeQueue(() -> {
            int result;
            try {
                result = callIntSync(function, args);
            } catch (RuntimeException e) {
                result = -1;
            }
            int value = result;
            if (callback != null) MAIN.post(() -> callback.onResult(value));
        });
        if (!queued && callback != null) MAIN.post(() -> callback.onResult(-1));
    }

    public byte[] callSecurityExecSync(int command, byte[] input) {
        return mUnloaded ? null : nativeSecurityExec(mHandle, command, input);
    }

    public byte[] callGuardedSecurityExecSync(int command, byte[] input, SecurityExecPermission guard) {
        if (guard == null || !guard.isAllowed()) return null;
        return callSecurityExecSync(command, input);
    }

    /**
     * The module seals the input for the command and builds the request to baseUrl + path.
     */
    public Request buildSecurityHttpRequestSync(int command, byte[] input, String baseUrl,
                                                String path, String mediaId) {
        if (mUnloaded || baseUrl == null) return null;
        return nativeBuildSecurityHttpRequest(mHandle, command, input, baseUrl, path == null ? "" : path,
                mediaId == null ? "" : mediaId);
    }

    public boolean recordSecurityMotionEvent(String adId, MotionEvent event) {
        return !mUnloaded && event != null && nativeRecordMotion(mHandle, adId == null ? "" : adId, event);
    }

    public interface SecurityExecPermission {
        boolean isAllowed();
    }

    public interface IntCallback {
        void onResult(int value);
    }

    private static native boolean nativeHasFunction(long handle, String function);

    private static native int nativeCall(long handle, String function, Object[] args);

    private static native byte[] nativeSecurityExec(long handle, int command, byte[] input);

    private static native Request nativeBuildSecurityHttpRequest(long handle, int command, byte[] input,
                                                                 String baseUrl, String path, String mediaId);

    private static native boolean nativeRecordMotion(long handle, String adId, MotionEvent event);
}
