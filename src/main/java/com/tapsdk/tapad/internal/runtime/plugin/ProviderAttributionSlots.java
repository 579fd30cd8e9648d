package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Containers where a provider's attribution (ad logo, source) is placed, in registration order.
 */
public class ProviderAttributionSlots {
    private final List<ViewGroup> mSlots = new ArrayList<>();

    public void register(ViewGroup slot) {
        if (slot != null && !mSlots.contains(slot)) mSlots.add(slot);
    }

    public List<ViewGroup> slots() {
        return Collections.unmodifiableList(mSlots);
    }
}
