/*
 * Registers itself once with the Application and keeps a weak reference to the last resumed
 * Activity, clearing it when that same Activity pauses.
 */
package com.tapsdk.tapad.internal.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/** Tracks the resumed Activity of the host process for the SDK. */
public final class AndroidLifecycleHost implements Application.ActivityLifecycleCallbacks {
    private static final AndroidLifecycleHost INSTANCE = new AndroidLifecycleHost();
    private boolean registered;
    /**
     * Weak so that a destroyed Activity is not held; getResumedActivity may return null before any
     * resume, after the pause, or after collection.
     */
    private volatile WeakReference<Activity> resumed = new WeakReference<>(null);

    public static AndroidLifecycleHost getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // Repeat calls, and contexts whose application context is not an Application, are ignored;
        // registration is never undone.
        if (registered || !(app instanceof Application)) {
            return;
        }
        ((Application) app).registerActivityLifecycleCallbacks(this);
        registered = true;
    }

    public Activity getResumedActivity() {
        return resumed.get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The identity check keeps a late pause of an older Activity from clearing a newer one
        // that has already resumed.
        if (resumed.get() == activity) {
            resumed = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
