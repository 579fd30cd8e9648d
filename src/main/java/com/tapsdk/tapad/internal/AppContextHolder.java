package com.tapsdk.tapad.internal;

import android.content.Context;

public final class AppContextHolder {
    public static volatile Context appContext;

    /**
     * The first call wins and later ones are ignored. The application context is stored, so no
     * Activity is held. context must not be null.
     */
    public static void init(Context context) {
        synchronized (AppContextHolder.class) {
            if (appContext == null) {
                appContext = context.getApplicationContext();
            }
        }
    }

    /**
     * Null until init has run.
     */
    public static Context get() {
        return appContext;
    }

    private AppContextHolder() {
    }
}
