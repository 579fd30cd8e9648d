/*
 * Styles a KGradientDrawable as an outline: each call applies a gray stroke built by a new
 * OutlineStroke from the held context, then the OutlineCorners radius.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.content.Context
import com.taptap.sdk.components.androidx.kdrawable.KGradientDrawable

internal class FollowBackgroundOutline(
    private val context: Context,
) : Function1<@ParameterName(name = "drawable") KGradientDrawable, Unit> {
    override fun invoke(shapeDrawable: KGradientDrawable) {
        shapeDrawable.stroke(OutlineStroke(context))
        shapeDrawable.corners(OutlineCorners)
    }
}
