package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id made at the first start after install; it stays until the app data is cleared.
 */
public final class FinstallIdManager {

    private static volatile FinstallIdManager instance;

    private final SharedPreferences prefs;

    private FinstallIdManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("tapad_finstall", Context.MODE_PRIVATE);
    }

    public static FinstallIdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FinstallIdManager.class) {
                if (instance == null) instance = new FinstallIdManager(context);
            }
        }
        return instance;
    }

    public synchronized String getFinstallId() {
        String id = prefs.getString("finstall_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("finstall_id", id).apply();
        }
        return id;
    }
}
