/*
 * Styles a KGradientDrawable as a filled shape with a solid common blue color and the SolidCorners
 * radius, with no stroke.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.content.Context
import androidx.core.content.ContextCompat
import com.taptap.sdk.common.R
import com.taptap.sdk.components.androidx.kdrawable.KGradientDrawable

internal class FollowBackgroundSolid(
    private val context: Context,
) : Function1<@ParameterName(name = "drawable") KGradientDrawable, Unit> {
    override fun invoke(shapeDrawable: KGradientDrawable) {
        // The color is resolved from the held context on every call, so the drawable picks up that
        // context's resources.
        shapeDrawable.solidColor = (
            ContextCompat.getColor(context, R.color.tap_sdk_common_primary_tap_blue)
        )
        shapeDrawable.corners(SolidCorners)
    }
}
