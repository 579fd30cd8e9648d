/*
 * Holds only the three outcomes a bundle activation can report.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

public final class BundleUpdater {
    private BundleUpdater() {
    }

    public enum ActivationResult { ACTIVATED, DEFERRED, FAILED }
}
