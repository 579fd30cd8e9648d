package com.tapsdk.tapad.internal.selfrender;

import android.view.View;
import android.view.ViewParent;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

/** Turns a provider's click on one of the bound views into the template action it stands for. */
final class ProviderClickCallbacks {
    private static final int CLICK_ACTION = 6200;
    private static final int CREATIVE_ACTION = 6201;

    private ProviderClickCallbacks() {
    }

    /**
     * clickAction for a click on (or inside) a click view, creativeAction for a creative view, 0
     * when the source is none of them.
     */
    static int resolve(View source, ProviderInteractionViews views, int clickAction, int creativeAction) {
        if (source == null || views == null) {
            return 0;
        }
        if (contains(views.getCreativeViews(), source)) {
            return creativeAction;
        }
        return contains(views.getClickViews(), source) ? clickAction : 0;
    }

    private static boolean contains(java.util.List<View> views, View source) {
        for (View view = source; view != null; ) {
            if (views.contains(view)) {
                return true;
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /** Whether the action is one a whole template click resolves to. */
    static boolean isCompleteTemplateAction(int actionId) {
        return actionId == CLICK_ACTION || actionId == CREATIVE_ACTION;
    }
}
