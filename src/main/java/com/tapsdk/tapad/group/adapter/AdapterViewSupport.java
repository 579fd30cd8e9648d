package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * dp/px/screen conversions, plus a helper to attach an ad view to the top or
 * bottom of the window's content area.
 */
public final class AdapterViewSupport {
    private AdapterViewSupport() {
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    private static DisplayMetrics appMetrics(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics();
    }

    public static int dpToPx(Context context, float dp) {
        // The result is truncated toward zero, for example 10.5 dp at density 3.0 gives 31.5,
        // which becomes 31.
        return (int) (dp * metrics(context).density);
    }

    public static float pxToDp(Context context, float px) {
        return px / metrics(context).density;
    }

    public static int screenHeightPx(Context context) {
        // This reads the application context's metrics, not the given context's.
        return appMetrics(context).heightPixels;
    }

    public static int screenWidthPx(Context context) {
        return appMetrics(context).widthPixels;
    }

    public static float screenWidthDp(Context context) {
        DisplayMetrics metrics = metrics(context);
        // A non-positive density is treated as 1 to avoid dividing by zero. The added 0.5 makes a
        // later int truncation round to nearest: 1080 / 2.75 = 392.73, plus 0.5 is 393.23, which
        // truncates to 393.
        float density = metrics.density <= 0 ? 1 : metrics.density;
        return metrics.widthPixels / density + 0.5f;
    }

    /**
     * Attaches {@code adView} to the top ({@code position == 0}) or otherwise the bottom of the
     * activity's content area, with {@code offsetPx} applied on the anchor edge.
     *
     * @return {@code false} when the activity or view is missing or the content area is not a
     * {@link FrameLayout}.
     */
    public static boolean attachBanner(Activity activity, View adView, int position, int offsetPx) {
        if (activity == null || adView == null) {
            return false;
        }
        View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (!(contentView instanceof FrameLayout)) {
            return false;
        }

        // The view is detached from any previous parent, since addView throws for a view that
        // already has one.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Any position other than 0 places the view at the bottom. The offset becomes the margin
        // on the anchored edge.
        if (position == 0) {
            params.setMargins(0, offsetPx, 0, 0);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        } else {
            params.setMargins(0, 0, 0, offsetPx);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        }
        ((FrameLayout) contentView).addView(adView, params);
        return true;
    }
}
