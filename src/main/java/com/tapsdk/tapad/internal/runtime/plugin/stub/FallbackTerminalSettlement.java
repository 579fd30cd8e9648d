package com.tapsdk.tapad.internal.runtime.plugin.stub;

/**
 * JNI bridge to the native fallback terminal settler.
 *
 * <p>Missing input or a native failure settles as {@link #FAILED}.
 */
final class FallbackTerminalSettlement {

    static final int CLOSED = 1;
    static final int FAILED = 2;
    static final int DESTROYED = 3;

    private FallbackTerminalSettlement() {
    }

    /**
     * Settles a fallback terminal state natively. Returns FAILED without calling native code when
     * adTypeBytes is null or empty.
     */
    public static int settle(byte[] adTypeBytes, int surfaceId) {
        if (adTypeBytes == null || adTypeBytes.length == 0) {
            return FAILED;
        }
        try {
            return nativeSettle(adTypeBytes, surfaceId);
        } catch (Throwable ignored) {
            return FAILED;
        }
    }

    private static native int nativeSettle(byte[] adTypeBytes, int surfaceId);
}
