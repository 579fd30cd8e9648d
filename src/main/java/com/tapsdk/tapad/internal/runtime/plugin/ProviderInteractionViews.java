/*
 * Holds three read-only lists of views, one per role, each built from a copy of the caller's list,
 * so later edits to that list do not reach this object. A null list becomes an empty list, and
 * sameViews compares the three lists pairwise.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The views a provider treats as click, creative and direct-download areas.
 */
public final class ProviderInteractionViews {
    private final List<View> mClickViews;
    private final List<View> mCreativeViews;
    private final List<View> mDirectDownloadViews;

    public ProviderInteractionViews(List<View> clickViews, List<View> creativeViews, List<View> directDownloadViews) {
        mClickViews = copy(clickViews);
        mCreativeViews = copy(creativeViews);
        mDirectDownloadViews = copy(directDownloadViews);
    }

    private static List<View> copy(List<View> views) {
        return views == null ? Collections.<View>emptyList() : Collections.unmodifiableList(new ArrayList<>(views));
    }

    public List<View> getClickViews() {
        return mClickViews;
    }

    public List<View> getCreativeViews() {
        return mCreativeViews;
    }

    public List<View> getDirectDownloadViews() {
        return mDirectDownloadViews;
    }

    /**
     * Every view once, in click, creative, direct-download order.
     */
    public List<View> allViews() {
        // The LinkedHashSet drops a view listed under more than one role and keeps the place where
        // it first appears: click [a, b] and creative [b, c] give [a, b, c].
        LinkedHashSet<View> all = new LinkedHashSet<>(mClickViews);
        all.addAll(mCreativeViews);
        all.addAll(mDirectDownloadViews);
        return new ArrayList<>(all);
    }

    public boolean sameViews(ProviderInteractionViews other) {
        // List equality is order-sensitive and relies on View.equals, which is identity, so the
        // same views in a different order count as different.
        return other != null && mClickViews.equals(other.mClickViews)
                && mCreativeViews.equals(other.mCreativeViews)
                && mDirectDownloadViews.equals(other.mDirectDownloadViews);
    }
}
