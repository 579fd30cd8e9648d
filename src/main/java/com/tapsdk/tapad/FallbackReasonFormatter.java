/*
 * Appends the int's decimal text to the prefix: ("n=", 7) gives "n=7".
 */
package com.tapsdk.tapad;

public final class FallbackReasonFormatter {
    private FallbackReasonFormatter() {
    }

    public static String format(String prefix, int value) {
        return prefix + value;
    }
}
