/*
 * Declares an empty final class with no fields or methods.
 */
package com.tapsdk.tapad.internal.shortcut;

public final class ShortcutPinPlaceholderAlpha {
}
