package com.tapsdk.tapad.oaid.impl;

import java.nio.charset.StandardCharsets;

/**
 * The cipher of the legacy tap_cache/td_c7 entry is not part of this code base: that value stays
 * encrypted, decrypt gives null and the plain entry is used instead.
 */
public final class OAIDCrypto {

    private OAIDCrypto() {
    }

    public static byte[] deriveKey(String packageName) {
        return packageName == null ? new byte[0] : packageName.getBytes(StandardCharsets.UTF_8);
    }

    public static String decrypt(String cipherText, byte[] key) {
        return null;
    }
}
