/*
 * Keeps a map from view id to a view tagged with one of three kinds, and sends every listener the
 * full id set after each change. put adds, replaces or removes one entry, while snapshot and
 * allowsMediaTouch filter entries by kind and by whether the view lies under a given root. The map
 * is guarded by its own lock, and listeners live in a copy-on-write list, which lets them be added
 * or removed while a notification loop runs.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The views the core marked as provider action areas (click, creative, direct download). Touches
 * on the provider's media pass only inside a click area.
 */
public final class ProviderActionSlots {
    public static final int KIND_CLICK = 1;
    public static final int KIND_CREATIVE = 2;
    public static final int KIND_DIRECT_DOWNLOAD = 3;

    private final SparseArray<Slot> mSlots = new SparseArray<>();
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    void put(int viewId, View view, int kind) {
        synchronized (mSlots) {
            // A null view for an id that is not stored returns early, so listeners are not
            // notified when nothing changed.
            if (view == null && mSlots.get(viewId) == null) return;
            if (view == null) mSlots.remove(viewId);
            else mSlots.put(viewId, new Slot(view, kind));
        }
        // Listeners run outside the lock and get the ids in ascending key order. The ids are read
        // afresh, so they may already include a later change made by another thread.
        int[] ids = ids();
        for (Listener listener : mListeners) listener.onSlotsChanged(ids);
    }

    private int[] ids() {
        synchronized (mSlots) {
            int[] ids = new int[mSlots.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = mSlots.keyAt(i);
            return ids;
        }
    }

    /**
     * Collects, in ascending id order, the views of one kind that are root itself or lie under it.
     */
    private List<View> views(int kind, View root) {
        List<View> views = new ArrayList<>();
        synchronized (mSlots) {
            for (int i = 0; i < mSlots.size(); i++) {
                Slot slot = mSlots.valueAt(i);
                if (slot.kind == kind && isInside(slot.view, root)) views.add(slot.view);
            }
        }
        return views;
    }

    private static boolean isInside(View view, View root) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == root) return true;
        }
        // The walk ended without meeting root, so a null root accepts every view and any other
        // root rejects it.
        return root == null;
    }

    public ProviderInteractionViews snapshot(View root) {
        return new ProviderInteractionViews(views(KIND_CLICK, root), views(KIND_CREATIVE, root),
                views(KIND_DIRECT_DOWNLOAD, root));
    }

    /**
     * True when the point (in media coordinates) lies inside a visible click area.
     */
    public boolean allowsMediaTouch(View root, View media, float x, float y) {
        int[] mediaAt = new int[2];
        media.getLocationInWindow(mediaAt);
        // Converts the media-local point to window coordinates: with media at (100, 200) and a
        // touch at (10.7, 5.9), the casts truncate and give (110, 205).
        int px = mediaAt[0] + (int) x;
        int py = mediaAt[1] + (int) y;
        for (View view : views(KIND_CLICK, root)) {
            if (view.getVisibility() != View.VISIBLE) continue;
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // Rect.contains excludes the right and bottom edges, so a point exactly at at[0] +
            // width misses the view.
            if (new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()).contains(px, py)) {
                return true;
            }
        }
        return false;
    }

    public void addListener(Listener listener) {
        // Adding the same listener twice makes it hear each change twice.
        if (listener != null) mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public interface Listener {
        void onSlotsChanged(int[] slotIds);
    }

    private static final class Slot {
        final View view;
        final int kind;

        Slot(View view, int kind) {
            this.view = view;
            this.kind = kind;
        }
    }
}
