/*
 * Holds the host root and media slot that native fullscreen wrappers expose, plus unmodifiable
 * copies of the click, creative and direct-download view lists, and owns one
 * ProviderAttributionMirror built over the host root. Every public constructor and factory ends in
 * the private constructor, which rejects a missing host or media slot and uses an empty slot set
 * when none is given. Bitmap, attached-view, layout-param and release calls pass straight to the
 * mirror. The deprecated logo getter instead searches the view tree for tagged ImageViews, inside
 * the registered slots if there are any, otherwise under the whole host root.
 */
package com.tapsdk.tapad.group.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionMirror;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable view bindings exposed by native fullscreen wrappers.
 */
public final class AdapterNativeFullscreenBinding {
    private final FrameLayout hostRoot;
    private final ViewGroup mediaSlot;
    private final List<View> clickViews;
    private final List<View> creativeViews;
    private final List<View> directDownloadViews;
    /**
     * Created once in the constructor and never replaced, so every attribution call and release()
     * reach the same mirror.
     */
    private final ProviderAttributionMirror attributionBinding;

    public AdapterNativeFullscreenBinding(FrameLayout hostRoot,
                                          ViewGroup mediaSlot,
                                          List<View> detectViews) {
        // With only detectViews, the same list serves as both click and creative views and
        // direct-download views stay empty; each list is copied separately, so the binding holds
        // two distinct unmodifiable lists.
        this(hostRoot, mediaSlot, detectViews, detectViews, Collections.<View>emptyList(),
                new ProviderAttributionSlots());
    }

    public AdapterNativeFullscreenBinding(FrameLayout hostRoot,
                                          ViewGroup mediaSlot,
                                          List<View> detectViews,
                                          List<ViewGroup> attributionSlots) {
        // A fixed list of slots is registered into a fresh ProviderAttributionSlots; a null list
        // gives an empty set.
        this(hostRoot, mediaSlot, detectViews, detectViews, Collections.<View>emptyList(),
                fixedSlots(attributionSlots));
    }

    public static AdapterNativeFullscreenBinding withDynamicAttributionSlots(
            FrameLayout hostRoot,
            ViewGroup mediaSlot,
            List<View> detectViews,
            ProviderAttributionSlots attributionSlots) {
        // A null slot set is replaced by an empty one, so the mirror is always built with a
        // non-null set.
        return new AdapterNativeFullscreenBinding(hostRoot, mediaSlot, detectViews, detectViews,
                Collections.<View>emptyList(), attributionSlots == null ? new ProviderAttributionSlots()
                : attributionSlots);
    }

    public static AdapterNativeFullscreenBinding withDynamicAttributionSlots(
            FrameLayout hostRoot,
            ViewGroup mediaSlot,
            List<View> clickViews,
            List<View> creativeViews,
            List<View> directDownloadViews,
            ProviderAttributionSlots attributionSlots) {
        return new AdapterNativeFullscreenBinding(hostRoot, mediaSlot, clickViews, creativeViews,
                directDownloadViews, attributionSlots == null ? new ProviderAttributionSlots()
                : attributionSlots);
    }

    private AdapterNativeFullscreenBinding(FrameLayout hostRoot,
                                           ViewGroup mediaSlot,
                                           List<View> clickViews,
                                           List<View> creativeViews,
                                           List<View> directDownloadViews,
                                           ProviderAttributionSlots attributionSlots) {
        // Only these two are required; null view lists are accepted and become empty lists.
        if (hostRoot == null || mediaSlot == null) {
            throw new IllegalArgumentException("missing native full-screen host surface");
        }
        this.hostRoot = hostRoot;
        this.mediaSlot = mediaSlot;
        this.clickViews = immutableViews(clickViews);
        this.creativeViews = immutableViews(creativeViews);
        this.directDownloadViews = immutableViews(directDownloadViews);
        this.attributionBinding = new ProviderAttributionMirror(hostRoot, attributionSlots);
    }

    /**
     * @deprecated Use {@link #applyProviderAttributionBitmap(Bitmap)} or
     * {@link #attachProviderAttributionView(FrameLayout.LayoutParams)}.
     */
    @Deprecated
    public List<ImageView> getAdLogoViews() {
        ArrayList<ImageView> views = new ArrayList<>();
        List<ViewGroup> slots = attributionBinding.getSlots();
        // With no registered slots the whole host root is searched; with two slots, only their
        // descendants are searched, slot by slot in list order.
        if (slots.isEmpty()) {
            collectLegacyLogoViews(hostRoot, views);
        } else {
            for (ViewGroup slot : slots) {
                collectLegacyLogoViews(slot, views);
            }
        }
        return Collections.unmodifiableList(views);
    }

    public List<ViewGroup> getAttributionSlots() {
        return attributionBinding.getSlots();
    }

    public List<View> getClickViews() {
        return clickViews;
    }

    public List<View> getCreativeViews() {
        return creativeViews;
    }

    public List<View> getDirectDownloadViews() {
        return directDownloadViews;
    }

    public FrameLayout getHostRoot() {
        return hostRoot;
    }

    public ViewGroup getMediaSlot() {
        return mediaSlot;
    }

    public boolean applyProviderAttributionBitmap(Bitmap bitmap) {
        return attributionBinding.applyBitmap(bitmap);
    }

    public boolean attachProviderAttributionView(FrameLayout.LayoutParams params) {
        return attributionBinding.attachView(params);
    }

    public FrameLayout.LayoutParams createProviderAttributionLayoutParams(int width, int height) {
        return attributionBinding.createLayoutParams(width, height);
    }

    public void release() {
        attributionBinding.release();
    }

    private static void collectLegacyLogoViews(View root, List<ImageView> target) {
        if (root == null) {
            return;
        }
        // Matching relies on the String tag stored under this id; views with no tag or a
        // non-String tag are never collected.
        Object debugKey = root.getTag(R.id.tapad_dirichlet_debug_key_tag);
        // An ImageView tagged for example "x.ad_tag.logo" matches through the fourth suffix, while
        // "x.ad_tag.text" matches none of the four and is skipped.
        if (root instanceof ImageView && debugKey instanceof String
                && (((String) debugKey).endsWith(".ad_badge.icon")
                || ((String) debugKey).endsWith(".ad_badge.logo")
                || ((String) debugKey).endsWith(".ad_tag.icon")
                || ((String) debugKey).endsWith(".ad_tag.logo"))) {
            target.add((ImageView) root);
        }
        // Children are visited even when the current view matched, depth-first in child order, so
        // a matching parent is listed before any matching descendants.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                collectLegacyLogoViews(group.getChildAt(index), target);
            }
        }
    }

    private static ProviderAttributionSlots fixedSlots(List<ViewGroup> slots) {
        ProviderAttributionSlots attributionSlots = new ProviderAttributionSlots();
        if (slots != null) {
            for (ViewGroup slot : slots) {
                attributionSlots.register(slot);
            }
        }
        return attributionSlots;
    }

    private static List<View> immutableViews(List<View> views) {
        // Null and empty input both map to the shared empty list; otherwise a copy is wrapped, so
        // later changes to the caller's list do not show through.
        if (views == null || views.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(views));
    }
}
