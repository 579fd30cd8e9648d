/*
 * Describes how a native feed ad attaches to views: a required container, the clickable and
 * creative view lists, logo layout parameters and two window flags. The view lists are copied at
 * construction, so later changes to the caller's lists have no effect. installProviderContainer()
 * moves the container's content into a provider-supplied container. addOverlay() places a view
 * such as a logo on the container using the stored logo layout.
 */
package com.tapsdk.tapad.group.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.group.views.NativeContainerAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdapterNativeFeedBinding {
    private final FrameLayout container;
    private final List<View> clickViews;
    private final List<View> creativeViews;
    private final FrameLayout.LayoutParams logoLayoutParams;
    private final boolean doubleWindow;
    private final boolean selfDoubleWindow;

    public AdapterNativeFeedBinding(
            FrameLayout container,
            List<View> clickViews,
            List<View> creativeViews,
            FrameLayout.LayoutParams logoLayoutParams,
            boolean doubleWindow,
            boolean selfDoubleWindow) {
        if (container == null) {
            throw new IllegalArgumentException("missing native feed container");
        }
        this.container = container;
        this.clickViews = immutableViews(clickViews);
        this.creativeViews = immutableViews(creativeViews);
        this.logoLayoutParams = logoLayoutParams;
        this.doubleWindow = doubleWindow;
        this.selfDoubleWindow = selfDoubleWindow;
    }

    /**
     * Null and empty inputs share the immutable empty list; other lists are copied before being
     * wrapped as unmodifiable.
     */
    private static List<View> immutableViews(List<View> views) {
        return views == null || views.isEmpty()
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(views));
    }

    /**
     * A null provider container is ignored, and a DirichletAdNativeContainer hands the swap to
     * NativeContainerAccess. For other containers the children are first copied to a list, so
     * detaching them does not disturb iteration. Each child is removed from its parent before
     * being added, since Android rejects adding a view that still has a parent. The emptied
     * container then holds only the provider container, filling it.
     */
    public void installProviderContainer(FrameLayout providerContainer) {
        if (providerContainer == null) {
            return;
        }
        if (container instanceof DirichletAdNativeContainer) {
            NativeContainerAccess.replaceProviderContainer(
                    (DirichletAdNativeContainer) container,
                    providerContainer);
            return;
        }
        ArrayList<View> children = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i += 1) {
            children.add(container.getChildAt(i));
        }
        for (View child : children) {
            ViewParent parent = child.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(child);
            }
            providerContainer.addView(child);
        }
        container.removeAllViews();
        container.addView(
                providerContainer,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * A null overlay is skipped. Otherwise the overlay is added on top of the current children
     * using the stored logo layout parameters.
     */
    public void addOverlay(View overlay) {
        if (overlay != null) {
            container.addView(overlay, logoLayoutParams);
        }
    }

    public List<View> getClickViews() {
        return clickViews;
    }

    public FrameLayout getContainer() {
        return container;
    }

    public List<View> getCreativeViews() {
        return creativeViews;
    }

    public FrameLayout.LayoutParams getLogoLayoutParams() {
        return logoLayoutParams;
    }

    public boolean isDoubleWindow() {
        return doubleWindow;
    }

    public boolean isSelfDoubleWindow() {
        return selfDoubleWindow;
    }
}
