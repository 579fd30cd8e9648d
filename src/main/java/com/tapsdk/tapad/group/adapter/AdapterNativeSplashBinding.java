/*
 * Wraps a splash host FrameLayout with unmodifiable copies of the click and creative view lists
 * and optional logo layout params. An attribution mirror exists only after
 * installProviderContainer, which puts the provider container into the host, moves the host's
 * children into it, and then builds the mirror over the provider container rather than the host.
 * Before that call, and again after release(), apply and attach return false. Calling install
 * again releases the earlier mirror first.
 */
package com.tapsdk.tapad.group.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.group.views.NativeContainerAccess;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionMirror;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splash-specific binding around a full-screen host container; provider attribution is placed
 * inside that host's dynamic slots.
 */
public final class AdapterNativeSplashBinding {
    private final FrameLayout hostContainer;
    private final List<View> clickViews;
    private final List<View> creativeViews;
    private final FrameLayout.LayoutParams adLogoLayoutParams;
    private final ProviderAttributionSlots attributionSlots;
    /**
     * Mutable, unlike the other fields: it is null until a provider container is installed and
     * null again after release().
     */
    private ProviderAttributionMirror attributionBinding;

    public AdapterNativeSplashBinding(FrameLayout hostContainer,
                                      List<View> clickViews,
                                      List<View> creativeViews,
                                      FrameLayout.LayoutParams adLogoLayoutParams) {
        // This constructor passes null slots, so installProviderContainer never builds a mirror
        // and both attribution calls always return false.
        this(hostContainer, clickViews, creativeViews, adLogoLayoutParams, null);
    }

    public static AdapterNativeSplashBinding withDynamicAttributionSlots(
            FrameLayout hostContainer,
            List<View> clickViews,
            List<View> creativeViews,
            FrameLayout.LayoutParams adLogoLayoutParams,
            ProviderAttributionSlots attributionSlots) {
        // The factory always supplies a non-null slot set, so a later install does create a
        // mirror.
        return new AdapterNativeSplashBinding(hostContainer, clickViews, creativeViews,
                adLogoLayoutParams, attributionSlots == null ? new ProviderAttributionSlots() : attributionSlots);
    }

    private AdapterNativeSplashBinding(FrameLayout hostContainer,
                                       List<View> clickViews,
                                       List<View> creativeViews,
                                       FrameLayout.LayoutParams adLogoLayoutParams,
                                       ProviderAttributionSlots attributionSlots) {
        if (hostContainer == null) {
            throw new IllegalArgumentException("missing Splash host container");
        }
        this.hostContainer = hostContainer;
        this.clickViews = immutableViews(clickViews);
        this.creativeViews = immutableViews(creativeViews);
        this.adLogoLayoutParams = adLogoLayoutParams;
        this.attributionSlots = attributionSlots;
    }

    public List<View> getClickViews() {
        return clickViews;
    }

    public List<View> getCreativeViews() {
        return creativeViews;
    }

    public FrameLayout getHostContainer() {
        return hostContainer;
    }

    public FrameLayout.LayoutParams getAdLogoLayoutParams() {
        // A fresh copy is returned on each call, so callers can change it without altering the
        // stored params; null stays null.
        return adLogoLayoutParams == null ? null : new FrameLayout.LayoutParams(adLogoLayoutParams);
    }

    /**
     * Puts the provider's Splash container into the host, moving the host's current children into
     * it, and then binds the attribution slots to the provider container.
     */
    public void installProviderContainer(FrameLayout providerContainer) {
        if (providerContainer == null) {
            throw new IllegalArgumentException("missing provider Splash container");
        }
        // The old mirror is released before the host tree is rearranged, so it is not left bound
        // to the previous provider container.
        if (attributionBinding != null) {
            attributionBinding.release();
            attributionBinding = null;
        }
        // This container type goes through NativeContainerAccess instead of the manual child move
        // below.
        if (hostContainer instanceof DirichletAdNativeContainer) {
            NativeContainerAccess.replaceProviderContainer(
                    (DirichletAdNativeContainer) hostContainer, providerContainer);
        } else {
            // Children are captured first because removing views while indexing would shift
            // positions: with three children, removing index 0 moves the old index 1 down to 0 and
            // it would be skipped.
            List<View> children = new ArrayList<>();
            for (int index = 0; index < hostContainer.getChildCount(); index++) {
                children.add(hostContainer.getChildAt(index));
            }
            for (View child : children) {
                // The child is detached before addView because Android throws
                // IllegalStateException when a view that already has a parent is added.
                ViewParent parent = child.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(child);
                }
                providerContainer.addView(child);
            }
            // The loop has already emptied the host; this clears anything left before the provider
            // container is added to fill it.
            hostContainer.removeAllViews();
            hostContainer.addView(providerContainer,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (attributionSlots != null) {
            // The mirror is bound to the provider container, so attribution views land inside it,
            // not directly in the host.
            attributionBinding = new ProviderAttributionMirror(providerContainer, attributionSlots);
        }
    }

    public boolean applyProviderAttributionBitmap(Bitmap bitmap) {
        // Short-circuits to false when no mirror exists, such as before install or after release.
        return attributionBinding != null && attributionBinding.applyBitmap(bitmap);
    }

    public boolean attachProviderAttributionView(FrameLayout.LayoutParams params) {
        return attributionBinding != null && attributionBinding.attachView(params);
    }

    public void release() {
        if (attributionBinding != null) {
            attributionBinding.release();
            attributionBinding = null;
        }
    }

    private static List<View> immutableViews(List<View> views) {
        if (views == null || views.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(views));
    }
}
