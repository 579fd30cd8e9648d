package com.tapsdk.tapad.internal.oaid;

/**
 * Answer of the host app's OAID provider; code 0 means OK.
 */
public final class OAIDResult {

    public static final int OK = 0;
    public static final int UNAVAILABLE = 1;
    public static final int ERROR = 2;

    private final int responseCode;

    public OAIDResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
