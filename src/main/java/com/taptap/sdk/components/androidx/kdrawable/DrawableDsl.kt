/*
 * Top-level helpers that build Drawables: they copy and tint an existing drawable, and they wrap
 * the ripple, gradient and state-list builders so callers get back the finished platform drawable
 * through each builder's target.
 */
package com.taptap.sdk.components.androidx.kdrawable

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable

import androidx.core.graphics.drawable.DrawableCompat

/**
 * Mutating the fresh copy keeps init's changes away from other drawables that share the same
 * constant state; a drawable with no constant state makes checkNotNull throw.
 */
fun Drawable._copy(init: Drawable.() -> Unit): Drawable {
    val drawable = constantState?.newDrawable()?.mutate()
    drawable?.init()
    return checkNotNull(drawable)
}

fun tintDrawable(
    color: Int,
    drawable: Drawable?
): Drawable? {
    if (null == drawable) return null
    return drawable._copy {
        DrawableCompat.wrap(this)
        DrawableCompat.setTint(this, color)
    }
}

fun rippleDrawable(
    color: Int,
    content: Drawable,
    mask: Drawable? = null
): Drawable {
    return KRippleDrawableBuilder(
        color = color,
        content = content,
        mask = mask
    ).build().target
}

fun shapeDrawable(block: KGradientDrawable.() -> Unit): Drawable {
    return KGradientDrawableBuilder(GradientDrawable()).apply(block).build().target
}

fun stateListDrawable(block: KStateListDrawable.() -> Unit): Drawable {
    return KStateListDrawableBuilder(StateListDrawable()).apply(block).build().target
}

/**
 * Layers are drawn in argument order, so the first one sits at the bottom.
 */
fun layerDrawable(vararg layers: Drawable): Drawable {
    return LayerDrawable(layers)
}
