/*
 * Answers each permission by asking the controller currently bound in AndroidEnvironmentHost, so
 * answers follow a rebind immediately without any caching. onPolicyChanged bumps a counter and
 * then runs the registered listeners on the caller's thread. OAID requests record the counter when
 * they start, and allowsOaidResult accepts their result only if the counter has not moved and OAID
 * is still allowed.
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.platform.AndroidEnvironmentHost;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * What the host's privacy controller currently allows. Nothing is allowed before a controller is
 * bound; each rebind starts a new OAID generation, so results fetched under an older one are dropped.
 */
public final class AndroidPrivacyPolicy {
    private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts at 1 and only increases.
     */
    private static final AtomicLong generation = new AtomicLong(1L);

    private AndroidPrivacyPolicy() {
    }

    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /** Called when the host's controller changes. */
    public static void onPolicyChanged() {
        // The increment comes before the listeners, so a listener that reads oaidGeneration
        // already sees the new value.
        generation.incrementAndGet();
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    private static boolean allows(Predicate<TapAdCustomController> permission) {
        TapAdCustomController c = AndroidEnvironmentHost.adnController();
        // A null controller denies every permission.
        return c != null && permission.test(c);
    }

    public static boolean allowsInstalledApps() {
        return allows(TapAdCustomController::alist);
    }

    public static boolean allowsSensor() {
        return allows(TapAdCustomController::isCanUseSensor);
    }

    public static boolean allowsBssid() {
        return allows(TapAdCustomController::isCanUseBssid);
    }

    public static boolean allowsSsid() {
        return allows(TapAdCustomController::isCanUseSsid);
    }

    public static boolean allowsOaid() {
        return allows(TapAdCustomController::isCanUseOaid);
    }

    public static boolean allowsAndroidId() {
        return allows(TapAdCustomController::isCanUseAndroidId);
    }

    public static boolean allowsLocation() {
        return allows(TapAdCustomController::isCanUseLocation);
    }

    public static long oaidGeneration() {
        return generation.get();
    }

    public static boolean allowsOaidResult(long oaidGeneration) {
        // Example: a request started at generation 3 whose result arrives after one rebind sees 4
        // and is dropped, even when OAID is still allowed.
        return oaidGeneration == generation.get() && allowsOaid();
    }
}
