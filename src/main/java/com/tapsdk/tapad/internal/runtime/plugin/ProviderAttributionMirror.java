package com.tapsdk.tapad.internal.runtime.plugin;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Mirrors a provider's attribution (its ad logo) into the host's attribution slots, and takes it
 * out again on release.
 */
public final class ProviderAttributionMirror {
    private final ViewGroup root;
    private final ProviderAttributionSlots slots;
    private final List<View> mirrored = new ArrayList<>();

    public ProviderAttributionMirror(ViewGroup root, ProviderAttributionSlots slots) {
        this.root = root;
        this.slots = slots == null ? new ProviderAttributionSlots() : slots;
    }

    public List<ViewGroup> getSlots() {
        return slots.slots();
    }

    /** Shows the logo bitmap in every slot; false when there is no bitmap or no slot. */
    public boolean applyBitmap(Bitmap bitmap) {
        if (bitmap == null || getSlots().isEmpty()) {
            return false;
        }
        release();
        for (ViewGroup slot : getSlots()) {
            ImageView logo = new ImageView(slot.getContext());
            logo.setImageBitmap(bitmap);
            slot.addView(logo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mirrored.add(logo);
        }
        return true;
    }

    /** Reserves the first slot for a logo the provider draws itself, laid out by params. */
    public boolean attachView(FrameLayout.LayoutParams params) {
        if (params == null || getSlots().isEmpty()) {
            return false;
        }
        ViewGroup slot = getSlots().get(0);
        FrameLayout holder = new FrameLayout(slot.getContext());
        slot.addView(holder, params);
        mirrored.add(holder);
        return true;
    }

    /** Layout params of a logo of the given size in dp, at the bottom end of the root. */
    public FrameLayout.LayoutParams createLayoutParams(int widthDp, int heightDp) {
        float density = root.getResources().getDisplayMetrics().density;
        return new FrameLayout.LayoutParams((int) (widthDp * density), (int) (heightDp * density),
                Gravity.BOTTOM | Gravity.END);
    }

    public void release() {
        for (View view : mirrored) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        mirrored.clear();
    }
}
