/*
 * Paints a two-colour gradient with rounded corners over a view using the view's overlay. Any
 * drawables already in that overlay are removed first.
 */
package com.taptap.sdk.common.utils

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View

object GradientOverlayUtils {
    enum class GradientDirection(val orientation: GradientDrawable.Orientation) {
        TOP_TO_BOTTOM(GradientDrawable.Orientation.TOP_BOTTOM),
    }

    /** Draws [color] fading from [startAlpha] to [endAlpha] over the whole view, with rounded corners. */
    fun addGradientOverlay(
        view: View,
        color: Int,
        startAlpha: Float,
        endAlpha: Float,
        direction: GradientDirection,
        cornerRadius: Int,
    ) {
        // Keeps the colour's RGB and replaces its alpha with a, clamped to 0..1 and scaled to
        // 0..255 with truncation. For example, 0.5 becomes 127.
        fun withAlpha(a: Float) = Color.argb((a.coerceIn(0f, 1f) * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        val drawable = GradientDrawable(direction.orientation, intArrayOf(withAlpha(startAlpha), withAlpha(endAlpha)))
        drawable.cornerRadius = cornerRadius.toFloat()
        // The bounds are fixed to the view's size at the moment of the call, so a view that has
        // not been laid out yet gets a 0 by 0 overlay.
        drawable.setBounds(0, 0, view.width, view.height)
        view.overlay.clear()
        view.overlay.add(drawable)
    }
}
