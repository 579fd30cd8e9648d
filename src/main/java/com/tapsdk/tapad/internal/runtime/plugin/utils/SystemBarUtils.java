/*
 * Static helpers that hide or recolor the status and navigation bars of an activity's window. Each
 * hiding path goes through hideBars, which picks the platform mechanism by API level. The
 * translucent setup makes both bars transparent and hides them. The fullscreen setup adds
 * FLAG_FULLSCREEN and hides the status bar, plus the navigation bar unless keepNavigationBar is
 * true.
 */
package com.tapsdk.tapad.internal.runtime.plugin.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * System bar setup of the ad screens.
 */
public final class SystemBarUtils {
    private SystemBarUtils() {
    }

    public static void setupTranslucentAdActivity(Activity activity, boolean notch) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        hideBars(activity, notch, true, true);
    }

    public static void setupFullscreenAdActivity(Activity activity, boolean notch, boolean keepNavigationBar) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With keepNavigationBar true, only the status bar is hidden.
        hideBars(activity, notch, true, !keepNavigationBar);
    }

    public static void hideStatusBar(Activity activity, boolean notch) {
        hideBars(activity, notch, true, false);
    }

    public static void hideNavigationBar(Activity activity, boolean notch) {
        hideBars(activity, notch, false, true);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        activity.getWindow().setNavigationBarColor(color);
    }

    @SuppressWarnings("deprecation")
    private static void hideBars(Activity activity, boolean notch, boolean status, boolean navigation) {
        Window window = activity.getWindow();
        // The cutout mode exists only from API 28; with notch set, content may extend into
        // short-edge display cutouts, and older devices skip this step.
        if (notch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }
        // From API 30 the bars are hidden through WindowInsetsController, and a swipe shows them
        // again briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            // When the decor view has no controller, nothing is hidden, though any cutout change
            // made above has already been applied.
            if (controller == null) return;
            // With both flags false, types is 0, so hide changes nothing but the swipe behavior is
            // still set.
            int types = (status ? WindowInsets.Type.statusBars() : 0)
                    | (navigation ? WindowInsets.Type.navigationBars() : 0);
            controller.hide(types);
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            // Below API 30 the legacy flags are OR-ed into the current visibility, so bits set
            // earlier stay and none are cleared. LAYOUT_HIDE_NAVIGATION joins only when the
            // navigation bar is hidden.
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | (status ? View.SYSTEM_UI_FLAG_FULLSCREEN : 0)
                    | (navigation ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION : 0);
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | flags);
        }
    }
}
