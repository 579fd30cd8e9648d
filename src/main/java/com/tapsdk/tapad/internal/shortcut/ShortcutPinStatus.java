/*
 * Outcome categories a shortcut pin request can end in.
 */
package com.tapsdk.tapad.internal.shortcut;

public enum ShortcutPinStatus {
    SUCCESS,
    ALREADY_PINNED,
    REQUEST_NOT_SUPPORTED,
    REQUEST_REJECTED,
    CANCELLED_OR_TIMEOUT,
    ERROR
}
