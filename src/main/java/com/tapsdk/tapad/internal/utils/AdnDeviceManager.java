package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The ADN device id (made once per install) and the EID the identity service resolved.
 */
public final class AdnDeviceManager {

    private static volatile AdnDeviceManager instance;

    private final SharedPreferences prefs;

    private AdnDeviceManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("tapad_device", Context.MODE_PRIVATE);
    }

    public static AdnDeviceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdnDeviceManager.class) {
                if (instance == null) instance = new AdnDeviceManager(context);
            }
        }
        return instance;
    }

    public synchronized String getAdnDid() {
        String id = prefs.getString("adn_did", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("adn_did", id).apply();
        }
        return id;
    }

    public String getEid() {
        return prefs.getString("eid", "");
    }

    public void saveEid(String eid) {
        prefs.edit().putString("eid", eid == null ? "" : eid).apply();
    }
}
