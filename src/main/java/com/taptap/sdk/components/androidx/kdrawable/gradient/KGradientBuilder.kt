/*
 * Holds gradient colors, orientation and type for a GradientDrawable and copies them onto it only
 * in build. Setters called afterwards change the builder but not the drawable until build runs
 * again.
 */
package com.taptap.sdk.components.androidx.kdrawable.gradient

import android.graphics.drawable.GradientDrawable

import com.taptap.sdk.components.androidx.kdrawable.KGradientDrawable

class KGradientBuilder(
    private val target: GradientDrawable
) : KGradient {
    private var colors: IntArray? = null
    private var orientation: KGradientDrawable.Orientation = KGradientDrawable.Orientation.TOP_BOTTOM
    private var gradientType: KGradientDrawable.Type = KGradientDrawable.Type.LINEAR_GRADIENT
    override fun getTarget() = target
    override fun getColors() = colors
    override fun setColors(colors: IntArray) { this.colors = colors }
    override fun getOrientation() = orientation
    override fun setOrientation(orientation: KGradientDrawable.Orientation) { this.orientation = orientation }
    override fun getGradientType() = gradientType
    override fun setGradientType(type: KGradientDrawable.Type) { gradientType = type }

    fun build(): KGradient {
        // Orientation and type are kept as KGradientDrawable enums and converted through their
        // value when applied.
        target.orientation = orientation.value
        target.colors = colors
        target.gradientType = gradientType.value
        return this
    }

    /**
     * Center settings go to the same target through their own builder and are applied as soon as
     * the block returns, separately from build.
     */
    override fun gradientCenter(
        blcok: KGradientCenter.() -> Unit
    ) = KGradientCenterBuilder(target)
        .apply {
            blcok()
        }.build()
}
