package com.tapsdk.tapad.internal.runtime.plugin;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/** Mirrors a provider's attribution (ad logo bitmap or view) into the host's attribution slots. */
public class ProviderAttributionMirror {
    private final ViewGroup root;
    private final List<ViewGroup> slots;
    private final List<View> mirrored = new ArrayList<>();

    public ProviderAttributionMirror(ViewGroup root, ProviderAttributionSlots slots) {
        this.root = root;
        this.slots = slots == null ? new ArrayList<>() : slots.slots();
    }

    public List<ViewGroup> getSlots() {
        return slots;
    }

    /** One image of the bitmap in each slot; false without slots or bitmap. */
    public boolean applyBitmap(Bitmap bitmap) {
        if (bitmap == null || slots.isEmpty()) {
            return false;
        }
        for (ViewGroup slot : slots) {
            ImageView image = new ImageView(slot.getContext());
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            slot.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mirrored.add(image);
        }
        return true;
    }

    /** Moves the provider view laid out with these params from the root into the first slot. */
    public boolean attachView(FrameLayout.LayoutParams params) {
        if (slots.isEmpty() || root == null || params == null) {
            return false;
        }
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View child = root.getChildAt(i);
            if (child.getLayoutParams() == params) {
                root.removeView(child);
                slots.get(0).addView(child, params);
                mirrored.add(child);
                return true;
            }
        }
        return false;
    }

    /** Bottom-end params of the given dp size. */
    public FrameLayout.LayoutParams createLayoutParams(int widthDp, int heightDp) {
        float density = root == null ? 1f : root.getResources().getDisplayMetrics().density;
        return new FrameLayout.LayoutParams(Math.round(widthDp * density), Math.round(heightDp * density),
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
