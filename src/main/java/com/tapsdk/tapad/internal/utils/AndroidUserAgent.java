/*
 * Builds the agent once, from the http.agent property or from build fields, with the app package
 * appended; get returns "" until initialize has run.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.os.Build;

/** Caches the HTTP user agent of this device for the SDK's requests. */
public final class AndroidUserAgent {
    private static volatile String userAgent = "";

    private AndroidUserAgent() {
    }

    public static void initialize(Context context) {
        if (!userAgent.isEmpty()) {
            return;
        }
        String agent = System.getProperty("http.agent");
        if (agent == null || agent.isEmpty()) {
            agent = "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
        // For example, agent "Dalvik/2.1.0 (Linux; U; Android 13; X)" and package com.example.game
        // give "Dalvik/2.1.0 (Linux; U; Android 13; X) com.example.game".
        userAgent = agent + " " + context.getPackageName();
    }

    public static String get() {
        return userAgent;
    }
}
