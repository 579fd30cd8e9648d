/*
 * Keeps two identifiers in the private preferences file tapad_adn_device. getAdnDid makes a random
 * UUID on its first call and returns that stored value afterwards. saveEid writes the EID and
 * getEid reads it back, with "" when none is stored.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The ADN device id (made once, then kept) and the EID the identity server resolved.
 */
public final class AdnDeviceManager {
    private static volatile AdnDeviceManager sInstance;
    private final SharedPreferences mPrefs;

    private AdnDeviceManager(Context context) {
        // Uses the application context, so the singleton holds no Activity; the first caller's
        // context fixes the instance for the whole process.
        mPrefs = context.getApplicationContext().getSharedPreferences("tapad_adn_device", Context.MODE_PRIVATE);
    }

    public static AdnDeviceManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AdnDeviceManager.class) {
                if (sInstance == null) sInstance = new AdnDeviceManager(context);
            }
        }
        return sInstance;
    }

    /**
     * Synchronized so two concurrent first calls cannot each store a different UUID. apply updates
     * the in-memory preferences at once, so the next read sees the new id.
     */
    public synchronized String getAdnDid() {
        String did = mPrefs.getString("adn_did", "");
        if (did.isEmpty()) {
            did = UUID.randomUUID().toString();
            mPrefs.edit().putString("adn_did", did).apply();
        }
        return did;
    }

    public String getEid() {
        return mPrefs.getString("eid", "");
    }

    public void saveEid(String eid) {
        // null is stored as "", the same value getEid returns when nothing was ever saved.
        mPrefs.edit().putString("eid", eid == null ? "" : eid).apply();
    }
}
