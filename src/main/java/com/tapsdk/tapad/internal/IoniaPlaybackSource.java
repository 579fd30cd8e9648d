package com.tapsdk.tapad.internal;

/**
 * An ad whose playback window feeds Ionia behaviour signals.
 */
public interface IoniaPlaybackSource {
    String ioniaWindowKey();

    String ioniaTriggerCorrelationId();
}
