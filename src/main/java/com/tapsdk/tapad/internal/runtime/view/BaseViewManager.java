package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Creates and updates one kind of view of the core's declarative surface. Style keys and props
 * that every view shares are handled here.
 */
public abstract class BaseViewManager<V extends View, P> {

    public abstract String getName();

    public abstract int getViewType();

    public abstract V createView(Context context, String pageUrl);

    public abstract void setStyle(V view, String key, String value);

    public abstract void updateProps(V view, P props);

    public abstract Class<P> getPropsClass();

    /**
     * Handles backgroundColor, alpha, visibility and padding (dp). A null key or value counts as
     * handled, so nothing else sees it.
     */
    protected boolean applyBaseStyle(View view, String key, String value, float density) {
        if (key == null || value == null) return true;
        switch (key) {
            case "backgroundColor":
                view.setBackgroundColor(parseColor(value));
                return true;
            case "alpha":
                view.setAlpha(Float.parseFloat(value));
                return true;
            case "visibility":
                view.setVisibility("gone".equals(value) ? View.GONE
                        : "hidden".equals(value) ? View.INVISIBLE : View.VISIBLE);
                return true;
            case "padding":
                int px = Math.round(Float.parseFloat(value) * density);
                view.setPadding(px, px, px, px);
                return true;
            default:
                return false;
        }
    }

    /**
     * Size and position in dp (width/height -1 match parent, -2 wrap content), colour and
     * visibility.
     */
    protected void applyBaseProps(View view, BaseViewProps props, float density) {
        if (props == null) return;
        // The parent made the params when the view was added, so they stay of the parent's kind.
        ViewGroup.LayoutParams current = view.getLayoutParams();
        ViewGroup.MarginLayoutParams lp = current instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) current
                : new FrameLayout.LayoutParams(current != null ? current.width : -2, current != null ? current.height : -2);
        if (props.width != null) lp.width = dimension(props.width, density);
        if (props.height != null) lp.height = dimension(props.height, density);
        if (props.left != null) lp.leftMargin = Math.round(props.left * density);
        if (props.top != null) lp.topMargin = Math.round(props.top * density);
        view.setLayoutParams(lp);
        if (props.backgroundColor != null) view.setBackgroundColor(parseColor(props.backgroundColor));
        if (props.visible != null) view.setVisibility(props.visible ? View.VISIBLE : View.GONE);
    }

    private static int dimension(float dp, float density) {
        return dp < 0 ? (int) dp : Math.round(dp * density);
    }

    /**
     * #RGB, #RRGGBB, #AARRGGBB or a colour name; anything else is transparent.
     */
    protected int parseColor(String value) {
        try {
            if (value != null && value.length() == 4 && value.charAt(0) == '#') {
                char r = value.charAt(1), g = value.charAt(2), b = value.charAt(3);
                value = "#" + r + r + g + g + b + b;
            }
            return Color.parseColor(value);
        } catch (RuntimeException e) {
            return Color.TRANSPARENT;
        }
    }
}
