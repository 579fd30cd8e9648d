package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.R;

/**
 * Strips native click, long-click, touch and focus handling from provider interaction
 * views and their descendants, skipping views tagged as core actions.
 */
final class ProviderInteractionOwnership {

    private ProviderInteractionOwnership() {
    }

    public static void transfer(View view) {
        if (view == null) return;
        // A view tagged as a core action is left untouched, together with its whole subtree.
        if (Boolean.TRUE.equals(view.getTag(R.id.tapad_dirichlet_core_action_tag))) {
            return;
        }
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnTouchListener(null);
        view.setClickable(false);
        view.setLongClickable(false);
        view.setFocusable(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Descendants are stripped as well, so no nested view keeps its own click or touch
            // handling.
            for (int i = 0; i < group.getChildCount(); i++) {
                transfer(group.getChildAt(i));
            }
        }
    }
}
