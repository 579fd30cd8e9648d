/*
 * Immutable outcome of one pin request: the shortcut id, status, where the outcome came from,
 * whether it is pinned, and a message. Only status, source and pinned have getters.
 */
package com.tapsdk.tapad.internal.shortcut;

public final class ShortcutPinResult {

    private final String shortcutId;
    private final ShortcutPinStatus status;
    private final ShortcutPinSource source;
    private final boolean pinned;
    private final String message;

    public ShortcutPinResult(String shortcutId, ShortcutPinStatus status, ShortcutPinSource source,
                             boolean pinned, String message) {
        this.shortcutId = shortcutId;
        this.status = status;
        this.source = source;
        this.pinned = pinned;
        this.message = message;
    }

    public ShortcutPinStatus getStatus() { return status; }
    public ShortcutPinSource getSource() { return source; }
    public boolean isPinned() { return pinned; }
}
