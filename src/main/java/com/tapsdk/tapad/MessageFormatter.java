/*
 * concat and format both return prefix plus value; a null argument becomes the text "null".
 */
package com.tapsdk.tapad;

public final class MessageFormatter {
    private MessageFormatter() {
    }

    public static String concat(String prefix, String value) {
        return prefix + value;
    }

    public static String format(String prefix, String value) {
        return prefix + value;
    }
}
