package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;
import android.content.res.Configuration;

import org.json.JSONObject;

/**
 * What the core needs to know about the screen an ad is presented from, and how it answers a
 * presentation it refuses to admit.
 */
public final class ShowHostFacts {
    /** Present result of a presentation the core refused (host not eligible, capped). */
    public static final int ADMISSION_REJECTED = -2;

    private ShowHostFacts() {
    }

    public static boolean isAdmissionRejection(int sync) {
        return sync == ADMISSION_REJECTED;
    }

    public static String forFullscreen(Activity activity, boolean translucent) {
        JSONObject facts = new JSONObject();
        try {
            Configuration config = activity.getResources().getConfiguration();
            facts.put("orientation", config.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait")
                    .put("width_dp", config.screenWidthDp)
                    .put("height_dp", config.screenHeightDp)
                    .put("translucent", translucent)
                    .put("finishing", activity.isFinishing() || activity.isDestroyed());
        } catch (Exception ignored) {
        }
        return facts.toString();
    }
}
