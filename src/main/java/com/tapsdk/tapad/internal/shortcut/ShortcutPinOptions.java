package com.tapsdk.tapad.internal.shortcut;

/**
 * How long a pin request waits for the launcher before the pinned list decides.
 */
public class ShortcutPinOptions {

    private static final long DEFAULT_TIMEOUT_MILLIS = 30_000L;

    public long getTimeoutMillis() {
        return DEFAULT_TIMEOUT_MILLIS;
    }
}
