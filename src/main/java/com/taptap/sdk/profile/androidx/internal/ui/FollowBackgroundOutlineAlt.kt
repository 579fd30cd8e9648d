/*
 * Applies the same outline styling as FollowBackgroundOutline through the Alt pair: a fresh
 * OutlineStrokeAlt per call sets the gray stroke, and OutlineCornersAlt sets the corner radius.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.content.Context
import com.taptap.sdk.components.androidx.kdrawable.KGradientDrawable

internal class FollowBackgroundOutlineAlt(
    private val context: Context,
) : Function1<@ParameterName(name = "drawable") KGradientDrawable, Unit> {
    override fun invoke(shapeDrawable: KGradientDrawable) {
        shapeDrawable.stroke(OutlineStrokeAlt(context))
        shapeDrawable.corners(OutlineCornersAlt)
    }
}
