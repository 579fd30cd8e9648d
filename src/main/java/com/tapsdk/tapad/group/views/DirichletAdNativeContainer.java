/*
 * Puts a network's own FrameLayout between this container and the host's views by moving the
 * existing children into it, so the provider container fills this container.
 */
package com.tapsdk.tapad.group.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

import java.util.ArrayList;
import java.util.List;

/** The host's container for a native ad; the network's own container is installed inside it. */
@KeepForSdk
public class DirichletAdNativeContainer extends FrameLayout {
    public DirichletAdNativeContainer(Context context) {
        super(context);
    }

    public DirichletAdNativeContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the current children, in order, into the provider container, which becomes the only child. */
    void installProviderContainer(FrameLayout providerContainer) {
        // The children are listed first because removing views while indexing getChildAt would
        // shift the indices.
        List<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            children.add(getChildAt(i));
        }
        removeAllViews();
        for (View child : children) {
            // If the provider container is already a child, it is skipped so it is never added
            // into itself.
            if (child == providerContainer) {
                continue;
            }
            // addView throws for a child that still has a parent, so any remaining parent is
            // detached first.
            ViewParent parent = child.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(child);
            }
            providerContainer.addView(child);
        }
        // The provider container may sit in another parent, and it must be detached before it is
        // added here.
        ViewParent parent = providerContainer.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(providerContainer);
        }
        addView(providerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
