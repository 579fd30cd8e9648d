/*
 * Stores one long version code per bundle id in a private shared-preferences file, reached through
 * a lazily created singleton; a bundle never activated reads as 0.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Version codes of the bundles that are active, kept across starts.
 */
public final class BundleRegistry {
    private static volatile BundleRegistry sInstance;
    private final SharedPreferences mPrefs;

    private BundleRegistry(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("dirichlet_bundles", Context.MODE_PRIVATE);
    }

    public static BundleRegistry get(Context context) {
        // Double-checked creation: the volatile field makes the instance built under the lock
        // visible to callers that skip the lock.
        if (sInstance == null) {
            synchronized (BundleRegistry.class) {
                if (sInstance == null) sInstance = new BundleRegistry(context);
            }
        }
        return sInstance;
    }

    public long getActiveBundleVersionCode(String bundleId) {
        return mPrefs.getLong(bundleId, 0);
    }

    public void setActiveBundleVersionCode(String bundleId, long versionCode) {
        // apply() writes to disk in the background, while reads in this process see the new value
        // at once.
        mPrefs.edit().putLong(bundleId, versionCode).apply();
    }
}
