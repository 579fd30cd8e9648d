package com.tapsdk.tapad.internal.shortcut;

/**
 * Where a pin result came from.
 */
public enum ShortcutPinSource {
    LOCAL_VALIDATION,
    PINNED_SHORTCUTS_QUERY,
    STANDARD_CALLBACK,
    TIMEOUT,
    EXCEPTION
}
