/*
 * Turns an integer motion source into a click on an ad action view. Each public method first
 * checks the source against its own accepted range and then calls perform. perform clicks the
 * source view or, failing that, the first other action view that can take a click, and returns
 * whether any click happened.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.view.View;

import java.util.List;

public final class ProviderMotionAction {
    // Tries the source view first, then any other clickable action view.
    private static boolean perform(View source, List<View> actions) {
        if (performOne(source)) return true;
        if (actions == null) return false;
        for (View action : actions) {
            // The source is skipped here because it has already failed performOne, so it is not
            // tried twice.
            if (action != source && performOne(action)) return true;
        }
        return false;
    }

    private static boolean performOne(View action) {
        // Because of short-circuit evaluation, performClick runs only on a view that is non-null,
        // enabled, clickable and has a listener.
        return action != null
                && action.isEnabled()
                && action.isClickable()
                && action.hasOnClickListeners()
                && action.performClick();
    }
    private ProviderMotionAction() {}

    /**
     * Accepts 0 to 9 and also 12, 13, 15 and 16, so for example 10 gives false and 12 gives true.
     */
    private static boolean isRewardIntentSource(int motionSource) {
        return (motionSource >= 0 && motionSource <= 9)
                || motionSource == 12
                || motionSource == 13
                || motionSource == 15
                || motionSource == 16;
    }

    public static boolean isRewardMotionSource(int motionSource) {
        // The range 2 to 9 lies inside the intent range, so performRewardIntent also accepts every
        // source this method accepts; 0 and 1 pass only the intent check.
        return motionSource >= 2 && motionSource <= 9;
    }

    public static boolean performReward(int motionSource, View source, List<View> actions) {
        if (!isRewardMotionSource(motionSource)) return false;
        return perform(source, actions);
    }

    public static boolean performRewardIntent(int motionSource, View source, List<View> actions) {
        if (!isRewardIntentSource(motionSource)) return false;
        return perform(source, actions);
    }

    public static boolean performShake(int motionSource, View source, List<View> actions) {
        // Any positive source passes, including values such as 11 that both reward checks reject.
        if (motionSource <= 0) return false;
        return perform(source, actions);
    }
}
