/*
 * Tracks whether a root view's window, or any added window decor, holds window focus, and calls
 * the listener only when that combined value flips. One shared observer is registered on the root
 * and on each added decor. Every callback recomputes focus from all of them and ignores the
 * callback's own argument. The instance tags itself on the root so find can reach it from any
 * descendant. close unregisters everything and clears the tag; after that, no windows are added
 * and no listener calls are made.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;
import android.view.ViewTreeObserver;

import com.tapsdk.tapad.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Window focus of a surface: the surface's own window, or any window (such as a provider dialog)
 * added on top of it. The listener hears each change of the combined state.
 */
public final class SurfaceWindowFocus {
    private final View mRoot;
    private final Listener mListener;
    private final List<View> mWindows = new ArrayList<>();
    /**
     * A single observer instance is kept so the same reference can later be passed to
     * removeOnWindowFocusChangeListener.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener mObserver = focused -> update();
    private boolean mFocused;
    private boolean mClosed;

    public SurfaceWindowFocus(View root, Listener listener) {
        mRoot = root;
        mListener = listener;
        mRoot.setTag(R.id.tapad_dirichlet_surface_window_focus_tag, this);
        observe(root);
        // The starting state is recorded without a listener call, so the first call reports a real
        // change.
        mFocused = computeFocus();
    }

    public static SurfaceWindowFocus find(View view) {
        // Returns the nearest tagged instance found on the view itself or on its View ancestors,
        // or null if there is none.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            Object tag = v.getTag(R.id.tapad_dirichlet_surface_window_focus_tag);
            if (tag instanceof SurfaceWindowFocus) return (SurfaceWindowFocus) tag;
        }
        return null;
    }

    public boolean hasFocus() {
        return !mClosed && computeFocus();
    }

    public void addWindow(View decor) {
        if (mClosed || decor == null || mWindows.contains(decor)) return;
        mWindows.add(decor);
        observe(decor);
        update();
    }

    public void removeWindow(View decor) {
        // Only a decor that was added gets unregistered; a null or unknown decor, or any decor
        // after close, is ignored.
        if (decor == null || !mWindows.remove(decor)) return;
        decor.getViewTreeObserver().removeOnWindowFocusChangeListener(mObserver);
        update();
    }

    public void close() {
        if (mClosed) return;
        mClosed = true;
        mRoot.getViewTreeObserver().removeOnWindowFocusChangeListener(mObserver);
        for (View window : mWindows) window.getViewTreeObserver().removeOnWindowFocusChangeListener(mObserver);
        mWindows.clear();
        // The tag is cleared only while it still points here, so a newer instance that tagged the
        // same root keeps its tag.
        if (mRoot.getTag(R.id.tapad_dirichlet_surface_window_focus_tag) == this) {
            mRoot.setTag(R.id.tapad_dirichlet_surface_window_focus_tag, null);
        }
    }

    private void observe(View view) {
        view.getViewTreeObserver().addOnWindowFocusChangeListener(mObserver);
    }

    private boolean computeFocus() {
        if (mRoot.hasWindowFocus()) return true;
        for (View window : mWindows) if (window.hasWindowFocus()) return true;
        return false;
    }

    private void update() {
        if (mClosed) return;
        boolean focused = computeFocus();
        // Callbacks that leave the combined value unchanged, such as focus passing from the root
        // to an added dialog window, produce no listener call.
        if (focused == mFocused) return;
        mFocused = focused;
        mListener.onFocusChanged(focused);
    }

    public interface Listener {
        void onFocusChanged(boolean focused);
    }
}
