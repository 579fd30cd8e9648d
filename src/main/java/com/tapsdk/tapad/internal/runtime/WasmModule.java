package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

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
     * The module seals the input for the command; the sealed bytes are posted as a tap_cryptor body.
     */
    public Request buildSecurityHttpRequestSync(int command, byte[] input, String baseUrl,
                                                String path, String mediaId) {
        byte[] sealed = callSecurityExecSync(command, input);
        if (sealed == null || sealed.length == 0 || baseUrl == null) return null;
        return new Request.Builder()
                .url(baseUrl + (path == null ? "" : path))
                .addHeader("Content-Encoding", "tap_cryptor")
                .addHeader("X-Media-Id", mediaId == null ? "" : mediaId)
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), sealed))
                .build();
    }

    public boolean recordSecurityMotionEvent(String adId, MotionEvent event) {
        if (mUnloaded || event == null) return false;
        return nativeRecordMotion(mHandle, adId == null ? "" : adId, event.getActionMasked(),
                event.getRawX(), event.getRawY(), event.getEventTime());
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

    private static native boolean nativeRecordMotion(long handle, String adId, int action,
                                                     float x, float y, long timeMs);
}
