/*
 * Collects per-corner radii for a GradientDrawable and writes them all at once when build runs;
 * until then the target is untouched.
 */
package com.taptap.sdk.components.androidx.kdrawable.corners

import android.graphics.drawable.GradientDrawable

class KCornersBuilder(
    override val target: GradientDrawable
) : KCorners {
    override var radius: Float = 0f
    override var topLeft: Float = Float.NaN
    override var topRight: Float = Float.NaN
    override var bottomLeft: Float = Float.NaN
    override var bottomRight: Float = Float.NaN

    fun build(): KCorners {
        // Each corner gets the same x and y radius, in the order top-left, top-right,
        // bottom-right, bottom-left.
        target.cornerRadii = floatArrayOf(
            topLeft.orRadius(), topLeft.orRadius(),
            topRight.orRadius(), topRight.orRadius(),
            bottomRight.orRadius(), bottomRight.orRadius(),
            bottomLeft.orRadius(), bottomLeft.orRadius()
        )
        return this
    }

    // Negative or unset (NaN) corners fall back to the shared radius.
    internal fun Float.orRadius(): Float {
        // NaN >= 0 is false, so with radius 4 an unset topLeft yields 4, while topLeft 8 stays 8.
        return if (this >= 0) this else null
        ?: radius
    }
}
