/*
 * Keeps one process-wide JSON state in memory and writes it to private shared preferences, from
 * which init restores it once. init and update are synchronized. Readers take the volatile field
 * once, so each read sees a whole state, and they return null or an empty profile when no state
 * exists.
 */
package com.tapsdk.tapad.internal.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The latest platform state the Core handed on: its "ionia" node (identity settings and the
 * security_update descriptor) and the Base64 "framework_profile". Kept across restarts.
 */
public final class AdnPlatformStateStore {

    private static final AdnPlatformStateStore INSTANCE = new AdnPlatformStateStore();
    private static final String PREFS = "tapad_platform_state";
    private static final String KEY = "state";

    private SharedPreferences prefs;
    private volatile JSONObject state;

    private AdnPlatformStateStore() {
    }

    public static AdnPlatformStateStore get() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // A second init, or one with a null context, is ignored; the first context's preferences
        // stay in use.
        if (prefs != null || context == null) return;
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A state set by an earlier update is kept over the stored copy; that update was not
        // persisted, because prefs was still null.
        if (state == null) state = parse(prefs.getString(KEY, null));
    }

    /** Replaces the stored state; null is ignored. */
    public synchronized void update(JSONObject platformState) {
        if (platformState == null) return;
        state = platformState;
        // Before init, the state is kept only in memory; apply writes to preferences
        // asynchronously.
        if (prefs != null) prefs.edit().putString(KEY, platformState.toString()).apply();
    }

    public JSONObject ioniaState() {
        JSONObject current = state;
        return current == null ? null : current.optJSONObject("ionia");
    }

    public String frameworkProfile() {
        JSONObject current = state;
        return current == null ? "" : current.optString("framework_profile", "");
    }

    private static JSONObject parse(String json) {
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            // Stored JSON that cannot be parsed is treated as no state.
            return null;
        }
    }
}
