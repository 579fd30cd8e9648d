package com.tapsdk.tapad.internal.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Plain JVM: the native library is absent, so the bridge turns itself off. */
public class RustTelemetryBridgeTest {

    @Test
    public void bridgeIsOffWithoutItsLibrary() {
        assertFalse(RustTelemetryBridge.isAvailable());
        assertFalse(RustTelemetryBridge.track("prod", "init", "{}", 10));
        assertEquals("[]", RustTelemetryBridge.snapshot("{}"));
        assertEquals("", RustTelemetryBridge.beginFlush("{}"));
    }
}
