package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.internal.selfrender.ProviderRewardLoadFacts;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardSession;

/**
 * Exit guard of a hosted reward ad: it follows the provider's show, click and close, and lets the
 * final close through once the provider has closed.
 */
final class ProviderExitGuardPresenter {
    interface OrderedHostEvents extends ProviderRewardSession.HostEvents {
        void onExitGuardClosed();
    }

    private final OrderedHostEvents events;
    private boolean shown;
    private boolean disposed;

    private ProviderExitGuardPresenter(OrderedHostEvents events) {
        this.events = events;
    }

    static ProviderExitGuardPresenter prepare(Activity activity, ProviderRewardLoadFacts facts,
            OrderedHostEvents events) {
        return new ProviderExitGuardPresenter(events);
    }

    void onProviderShown() {
        shown = true;
    }

    void onProviderClicked() {
    }

    /** A guard that saw the provider shown closes with it and tells the session so. */
    void onProviderClosed(Runnable resolve) {
        if (!disposed && shown) {
            shown = false;
            events.onExitGuardClosed();
        }
        resolve.run();
    }

    void dispose() {
        disposed = true;
    }
}
