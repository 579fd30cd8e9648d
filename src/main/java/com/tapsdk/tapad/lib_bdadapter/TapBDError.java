package com.tapsdk.tapad.lib_bdadapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns Baidu's failure text into a code and message, with default text when it has none. */
final class TapBDError {
    private static final Pattern CODE = Pattern.compile("(-?\\d{3,})(?!.*\\d)");
    final int code;
    final String message;

    private TapBDError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The last number in the reason is its code (-1 when there is none). */
    static TapBDError fromReason(String reason, String defaultMessage) {
        if (reason == null || reason.isEmpty()) {
            return new TapBDError(-1, defaultMessage);
        }
        Matcher matcher = CODE.matcher(reason);
        int code = -1;
        if (matcher.find()) {
            try {
                code = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException ignored) {
                // too long for an int: no code
            }
        }
        return new TapBDError(code, reason);
    }
}
