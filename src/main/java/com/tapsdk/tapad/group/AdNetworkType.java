/*
 * Ties each ad network to the integer id the mediation plan uses and to a short label; looking up
 * an id that matches no constant falls back to AD_UNKOWN.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

/** Ad networks by the ids the mediation Core uses for them. */
@KeepForSdk
public enum AdNetworkType {
    AD_UNKOWN(-1, "unknown"),
    AD_TAP(1, "tapadn"),
    AD_CSJ(2, "csj"),
    AD_GDT(3, "gdt"),
    AD_BD(4, "baidu");

    private final int value;
    private final String name;

    AdNetworkType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the short label, such as "csj", not the constant's name() such as AD_CSJ.
     */
    public String getName() {
        return name;
    }

    public static AdNetworkType getAdNetworkForValue(int value) {
        for (AdNetworkType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return AD_UNKOWN;
    }
}
