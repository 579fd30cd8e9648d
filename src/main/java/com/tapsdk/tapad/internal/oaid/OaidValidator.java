package com.tapsdk.tapad.internal.oaid;

import java.util.regex.Pattern;

/**
 * Baseline check that keeps garbage ids out of the caches.
 */
public final class OaidValidator {

    private static final Pattern ALLOWED = Pattern.compile("[0-9A-Za-z-]{8,128}");
    private static final Pattern BLANK = Pattern.compile("[0-]+");

    private OaidValidator() {
    }

    /** Returns the trimmed id, or "" when it is empty, all zeros or malformed. */
    public static String sanitize(String raw) {
        if (raw == null) return "";
        String value = raw.trim();
        if (!ALLOWED.matcher(value).matches() || BLANK.matcher(value).matches()) return "";
        return value;
    }
}
