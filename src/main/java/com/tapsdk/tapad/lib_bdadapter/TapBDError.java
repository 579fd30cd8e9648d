package com.tapsdk.tapad.lib_bdadapter;

/** A Baidu failure reason ("<code>:<text>" or plain text) as a code and a message. */
final class TapBDError {
    final int code;
    final String message;

    private TapBDError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The leading number of the reason is its code (-1 without one); an empty reason takes the default text. */
    static TapBDError fromReason(String reason, String defaultMessage) {
        if (reason == null || reason.trim().isEmpty()) {
            return new TapBDError(-1, defaultMessage);
        }
        String text = reason.trim();
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        if (end == 0 || end > 9) {
            return new TapBDError(-1, text);
        }
        String rest = text.substring(end).replaceFirst("^[\\s:,-]+", "");
        return new TapBDError(Integer.parseInt(text.substring(0, end)), rest.isEmpty() ? defaultMessage : rest);
    }
}
