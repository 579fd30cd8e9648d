/*
 * init loads the install GUID from the tapad_guid preferences, or creates and stores one, then
 * holds it in a field. Only the first init call touches preferences.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The install GUID: made once per install and kept in the SDK's preferences. */
public final class GUIDHelper {
    public static final GUIDHelper INSTANCE = new GUIDHelper();
    private volatile String guid = "";

    private GUIDHelper() {
    }

    /**
     * The empty check runs inside the lock, so concurrent calls read or make the GUID once; every
     * later call returns at once.
     */
    public synchronized void init(Context context) {
        if (!guid.isEmpty()) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("tapad_guid", Context.MODE_PRIVATE);
        String value = sp.getString("guid", "");
        if (value == null || value.isEmpty()) {
            value = UUID.randomUUID().toString();
            sp.edit().putString("guid", value).apply();
        }
        guid = value;
    }
}
