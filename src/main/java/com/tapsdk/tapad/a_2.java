package com.tapsdk.tapad;

/** String join helper the splash telemetry uses to build measurement keys. */
public final class a_2 {
    private a_2() {
    }

    public static String a(String prefix, String suffix) {
        return String.valueOf(prefix) + suffix;
    }
}
