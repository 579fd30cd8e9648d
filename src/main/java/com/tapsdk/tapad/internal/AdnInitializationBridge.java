package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;

/**
 * ADN 初始化入口桥接.
 */
public final class AdnInitializationBridge {
    public interface Attempt {
        boolean run();
    }

    /**
     * Runs attempts until one returns true, then answers true without running again. A nested call
     * on the same thread during an attempt returns false. Other threads wait on the lock.
     */
    public static final class AdmissionGate {
        private boolean attempting;
        private volatile boolean accepted;

        public synchronized boolean runOnce(Attempt attempt) {
            if (accepted) return true;
            if (attempting) return false;
            attempting = true;
            try {
                // An exception leaves accepted false and clears attempting, so the next call
                // retries.
                accepted = attempt.run();
                return accepted;
            } finally {
                attempting = false;
            }
        }

        public boolean isAccepted() {
            return accepted;
        }
    }

    private static final AdmissionGate GATE = new AdmissionGate();

    private AdnInitializationBridge() {
    }

    public static boolean initialize(Context context, TapAdConfig config) {
        // The lock is held across init, so runOnce from another thread waits. The result reports
        // whether any attempt has been accepted, not init's own outcome.
        synchronized (GATE) {
            TapAdSdk.init(context, config);
            return GATE.isAccepted();
        }
    }

    public static boolean runOnce(Attempt attempt) {
        return GATE.runOnce(attempt);
    }

    public static boolean isAccepted() {
        return GATE.isAccepted();
    }
}
