package com.taptap.sdk.components.androidx.kdrawable.gradient

import android.graphics.drawable.GradientDrawable

import com.taptap.sdk.components.androidx.kdrawable.KGradientDrawable

class KGradientBuilder(
    override val target: GradientDrawable
) : KGradient {
    override var colors: IntArray? = null
    override var orientation: KGradientDrawable.Orientation = KGradientDrawable.Orientation.TOP_BOTTOM
    override var gradientType: KGradientDrawable.Type = KGradientDrawable.Type.LINEAR_GRADIENT

    fun build(): KGradient {
        // build() copies all three fields onto the drawable, so a second call overwrites any
        // direct changes to it.
        target.orientation = orientation.value
        target.colors = colors
        target.gradientType = gradientType.value
        return this
    }

    /**
     * Center settings go through their own builder on the same drawable and take effect as soon as
     * this is called, not in build().
     */
    override fun gradientCenter(
        blcok: KGradientCenter.() -> Unit
    ) = KGradientCenterBuilder(target)
        .apply {
            blcok()
        }.build()
}
