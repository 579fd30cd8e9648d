package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.platform.AndroidEnvironmentHost;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What the host's privacy controller currently allows. Nothing is allowed before a controller is
 * bound; each rebind starts a new OAID generation, so results fetched under an older one are dropped.
 */
public final class AndroidPrivacyPolicy {
    private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private static final AtomicLong generation = new AtomicLong(1L);

    private AndroidPrivacyPolicy() {
    }

    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /** Called when the host's controller changes. */
    public static void onPolicyChanged() {
        generation.incrementAndGet();
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    private static TapAdCustomController controller() {
        return AndroidEnvironmentHost.adnController();
    }

    public static boolean allowsInstalledApps() {
        TapAdCustomController c = controller();
        return c != null && c.alist();
    }

    public static boolean allowsSensor() {
        TapAdCustomController c = controller();
        return c != null && c.isCanUseSensor();
    }

    public static boolean allowsBssid() {
        TapAdCustomController c = controller();
        return c != null && c.isCanUseBssid();
    }

    public static boolean allowsSsid() {
        TapAdCustomController c = controller();
        return c != null && c.isCanUseSsid();
    }

    public static boolean allowsOaid() {
        TapAdCustomController c = controller();
        return c != null && c.isCanUseOaid();
    }

    public static boolean allowsAndroidId() {
        TapAdCustomController c = controller();
        return c != null && c.isCanUseAndroidId();
    }

    public static boolean allowsLocation() {
        TapAdCustomController c = controller();
        return c != null && c.isCanUseLocation();
    }

    public static long oaidGeneration() {
        return generation.get();
    }

    public static boolean allowsOaidResult(long oaidGeneration) {
        return oaidGeneration == generation.get() && allowsOaid();
    }
}
