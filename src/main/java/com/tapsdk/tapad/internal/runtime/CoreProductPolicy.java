package com.tapsdk.tapad.internal.runtime;

/**
 * Which products run their auction on the core. Product 2 is the interstitial and reward core.
 */
public final class CoreProductPolicy {
    private CoreProductPolicy() {
    }

    public static boolean auctionCoreEnabled(int product) {
        return product == 2;
    }
}
