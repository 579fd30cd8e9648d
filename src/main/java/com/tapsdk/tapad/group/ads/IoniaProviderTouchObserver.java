package com.tapsdk.tapad.group.ads;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the candidates whose provider fullscreen surface is up; the latest one is the surface that
 * touches belong to.
 */
final class IoniaProviderTouchObserver {
    private static final IoniaProviderTouchObserver INSTANCE = new IoniaProviderTouchObserver();
    private final Set<AdapterAdCandidate<?>> active = Collections.newSetFromMap(new WeakHashMap<>());
    private AdapterAdCandidate<?> top;

    static IoniaProviderTouchObserver get() {
        return INSTANCE;
    }

    synchronized void begin(AdapterAdCandidate<?> candidate) {
        if (candidate != null && active.add(candidate)) {
            top = candidate;
        }
    }

    synchronized void end(AdapterAdCandidate<?> candidate) {
        active.remove(candidate);
        if (top == candidate) {
            top = null;
        }
    }

    synchronized AdapterAdCandidate<?> current() {
        return top;
    }
}
