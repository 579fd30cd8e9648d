package com.tapsdk.tapad.internal.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The platform state the ADN config last delivered (kept across starts): the Ionia section and
 * the framework signal profile.
 */
public final class AdnPlatformStateStore {
    private static final AdnPlatformStateStore INSTANCE = new AdnPlatformStateStore();
    private volatile SharedPreferences mPrefs;

    private AdnPlatformStateStore() {
    }

    public static AdnPlatformStateStore get() {
        return INSTANCE;
    }

    public void init(Context context) {
        if (mPrefs == null && context != null) {
            mPrefs = context.getApplicationContext().getSharedPreferences("tapad_platform_state", Context.MODE_PRIVATE);
        }
    }

    private JSONObject state() {
        SharedPreferences prefs = mPrefs;
        try {
            return new JSONObject(prefs == null ? "{}" : prefs.getString("state", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public JSONObject ioniaState() {
        JSONObject ionia = state().optJSONObject("ionia");
        return ionia != null ? ionia : new JSONObject();
    }

    public String frameworkProfile() {
        return state().optString("framework_profile", "");
    }
}
