/*
 * Supplies the fallback controller's clock, dispatcher and scheduler, all tied to the main looper.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public final class AndroidFallbackPlatform {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AndroidFallbackPlatform() {
    }

    public static FallbackPresentationController.Clock systemClock() {
        // Uptime stops during deep sleep, so a countdown does not advance while the device sleeps.
        return SystemClock::uptimeMillis;
    }

    public static FallbackPresentationController.Dispatcher mainDispatcher() {
        return runnable -> {
            // Runs at once when already on the main thread and posts otherwise, so the work always
            // runs on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
            else MAIN.post(runnable);
        };
    }

    public static FallbackPresentationController.Scheduler mainScheduler() {
        return new FallbackPresentationController.Scheduler() {
            @Override
            public void schedule(Runnable runnable, long delayMs) {
                MAIN.postDelayed(runnable, delayMs);
            }

            @Override
            public void cancel(Runnable runnable) {
                // Removes every pending post of this same Runnable instance, so a caller must
                // cancel with the object it scheduled.
                MAIN.removeCallbacks(runnable);
            }
        };
    }
}
