/*
 * Hands out one install id, stored in the tapad_finstall preferences. The first getFinstallId call
 * stores a random UUID, and later calls return it. getInstance builds the shared instance once,
 * with the first caller's application context.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id of this install, made on first use and kept until the app data is cleared.
 */
public final class FinstallIdManager {
    private static volatile FinstallIdManager sInstance;
    private final SharedPreferences mPrefs;

    private FinstallIdManager(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("tapad_finstall", Context.MODE_PRIVATE);
    }

    public static FinstallIdManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (FinstallIdManager.class) {
                if (sInstance == null) sInstance = new FinstallIdManager(context);
            }
        }
        return sInstance;
    }

    /**
     * Synchronized so concurrent first calls store a single id. apply changes the in-memory
     * preferences at once, so a read right after sees the id before the disk write ends.
     */
    public synchronized String getFinstallId() {
        String id = mPrefs.getString("finstall_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            mPrefs.edit().putString("finstall_id", id).apply();
        }
        return id;
    }
}
