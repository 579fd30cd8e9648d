package com.tapsdk.tapad.internal.selfrender;

/** Receives the events of a provider surface on their way to the Core. */
public interface ProviderEventSink {
    void accept(ProviderEvent event);
}
