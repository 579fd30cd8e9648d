/*
 * Implements the adapter event sink so that each native ad event can reach two places: an
 * overridable onProvider* hook for subclasses, and the bound ProviderEventSink as a ProviderEvent.
 * Only view acquisition, show and click have hooks; the remaining events reach only the sink.
 * Every hook call and every relay is gated by canRelayProviderEvent, which subclasses override to
 * stop relaying. The sink is read once per event from a volatile field, so binding or clearing it
 * takes effect on the next event.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderEvent;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;

/**
 * Turns a native provider session's events into Core provider events while a sink is bound and
 * the owner still allows relaying. Kind numbers are those of {@link ProviderEvent}.
 */
abstract class NativeProviderEventRelay implements AdapterAdEventSink {
    private volatile ProviderEventSink sink;

    public final void bindProviderEventSink(ProviderEventSink eventSink) {
        sink = eventSink;
    }

    public final void clearProviderEventSink() {
        sink = null;
    }

    public boolean canRelayProviderEvent() {
        return true;
    }

    public void onProviderViewAcquired(View view) {
    }

    public void onProviderClicked(View view) {
    }

    public void onProviderShown(View view) {
    }

    private void relay(ProviderEvent event) {
        ProviderEventSink current = sink;
        // The gate is checked again when the event is relayed, so an owner that stops relaying
        // during a hook also blocks the event that follows it.
        if (current != null && canRelayProviderEvent()) {
            current.accept(event);
        }
    }

    @Override
    public void onViewAcquired(View view) {
        if (canRelayProviderEvent()) {
            onProviderViewAcquired(view);
        }
    }

    @Override
    public void onShow(View view) {
        if (canRelayProviderEvent()) {
            onProviderShown(view);
        }
        // The relay is attempted even when the hook was skipped, because relay makes its own
        // check.
        relay(ProviderEvent.simple(3));
    }

    @Override
    public void onClick(View view) {
        if (canRelayProviderEvent()) {
            onProviderClicked(view);
        }
        relay(ProviderEvent.clicked(view, 0));
    }

    @Override
    public void onCreativeClick(View view) {
        // A creative click takes the plain click path, so it produces the same hook call and the
        // same event.
        onClick(view);
    }

    @Override
    public void onClose() {
        relay(ProviderEvent.simple(5));
    }

    @Override
    public void onRenderFailure(View view, int code, String message) {
        relay(ProviderEvent.failed(2, code, message));
    }

    @Override
    public void onVideoStart() {
        relay(ProviderEvent.simple(6));
    }

    @Override
    public void onVideoComplete(long durationMs) {
        // The clamp keeps long durations from wrapping on the cast: (int) 3000000000L would become
        // -1294967296, while the clamp yields Integer.MAX_VALUE.
        relay(ProviderEvent.simple(9, (int) Math.min(Integer.MAX_VALUE, durationMs)));
    }

    @Override
    public void onVideoFailure(int code, String message) {
        relay(ProviderEvent.failed(10, code, message));
    }
}
