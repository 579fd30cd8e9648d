/*
 * Asks the runtime Core, through named calls, whether a candidate may show, and obtains or returns
 * a show lease token. A claim stores the granted token on the ad through
 * installMediationShowLease; if the ad refuses it, a nonzero token goes straight back to the Core,
 * so no lease is left held. release(ad) clears the stored token and returns it. Each check and
 * claim returns false on an invalid flag or a null ad without calling the Core.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;

import org.json.JSONObject;

/**
 * Show admission: the Core grants a show lease per candidate (kinds: 1 reward, 2 interstitial,
 * 3 splash, 4 banner, 5 native feed, 6 express feed); a candidate holds at most one.
 */
final class MediationShowAdmissionBridge {
    private MediationShowAdmissionBridge() {
    }

    static boolean isReady(DirichletAd ad, int kind, boolean valid) {
        if (!valid || ad == null) {
            return false;
        }
        MediationRuntimeCoreBridge.Result result = MediationRuntimeCoreBridge.call("show_admission_ready",
                MediationRuntimeCoreBridge.json("track_id", ad.getTrackId(), "kind", kind));
        return result.isSuccess() && result.output.optBoolean("ready", false);
    }

    static boolean claimProviderRender(DirichletAd ad, int kind, boolean valid) {
        return claim(ad, kind, null, valid);
    }

    static boolean claimFullscreen(DirichletAd ad, int kind, Activity activity, boolean valid) {
        // A finishing or destroyed activity cannot host a fullscreen show, so the claim is refused
        // before the Core is asked.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        return claim(ad, kind, activity, valid);
    }

    private static boolean claim(DirichletAd ad, int kind, Activity activity, boolean valid) {
        if (!valid || ad == null) {
            return false;
        }
        JSONObject input = MediationRuntimeCoreBridge.json("track_id", ad.getTrackId(), "kind", kind,
                "activity", activity == null ? "" : activity.getClass().getName());
        MediationRuntimeCoreBridge.Result result = MediationRuntimeCoreBridge.call("show_admission_claim", input);
        // A failed call yields token 0, and a missing screen_count is read as 1.
        long token = result.isSuccess() ? result.output.optLong("token", 0L) : 0L;
        if (ad.installMediationShowLease(token, result.output.optInt("screen_count", 1))) {
            return true;
        }
        // Token 0 means nothing was granted, so there is nothing to hand back.
        if (token != 0L) {
            release(token);
        }
        return false;
    }

    static void release(DirichletAd ad) {
        long token = ad.clearMediationShowLease();
        if (token != 0L) {
            release(token);
        }
    }

    private static void release(long token) {
        MediationRuntimeCoreBridge.call("show_admission_release", MediationRuntimeCoreBridge.json("token", token));
    }
}
