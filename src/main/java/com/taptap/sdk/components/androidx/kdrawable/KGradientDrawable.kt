/*
 * Defines the DSL for configuring a GradientDrawable: plain properties for shape, size, solid
 * color and corner radius, nested blocks for corners, gradient, size and stroke, and target for
 * the drawable being configured. The nested enums turn DSL choices into GradientDrawable's own
 * orientation and gradient-type values through each constant's value.
 */
package com.taptap.sdk.components.androidx.kdrawable

import android.graphics.drawable.GradientDrawable

import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker
import com.taptap.sdk.components.androidx.kdrawable.corners.KCorners
import com.taptap.sdk.components.androidx.kdrawable.gradient.KGradient
import com.taptap.sdk.components.androidx.kdrawable.shape.KShape
import com.taptap.sdk.components.androidx.kdrawable.size.KSize
import com.taptap.sdk.components.androidx.kdrawable.stroke.KStroke

@DrawableDslMarker
interface KGradientDrawable {
    /**
     * shape of GradientDrawable.
     */
    var shape: KShape

    /**
     * size.
     */
    var size: Int

    /**
     * solidColor.
     */
    var solidColor: Int

    /**
     * corners.
     */
    fun corners(block: KCorners.() -> Unit): KCorners

    /**
     * cornerRadius.
     */
    var cornerRadius: Float

    /**
     * gradient.
     */
    fun gradient(block: KGradient.() -> Unit): KGradient

    /**
     * size.
     */
    fun size(block: KSize.() -> Unit): KSize

    /**
     * stroke.
     */
    fun stroke(block: KStroke.() -> Unit): KStroke

    /**
     * Get Target with [GradientDrawable]
     */
    val target: GradientDrawable

    /**
     * Direction names read from start to end, so TR_BL runs from top-right to bottom-left, and
     * each constant returns the matching GradientDrawable.Orientation.
     */
    enum class Orientation {
        TOP_BOTTOM {
            override val value: GradientDrawable.Orientation
                get() = GradientDrawable.Orientation.TOP_BOTTOM
        },
        TR_BL {
            override val value: GradientDrawable.Orientation
                get() = GradientDrawable.Orientation.TR_BL
        },
        RIGHT_LEFT {
            override val value: GradientDrawable.Orientation
                get() = GradientDrawable.Orientation.RIGHT_LEFT
        },
        BR_TL {
            override val value: GradientDrawable.Orientation
                get() = GradientDrawable.Orientation.BR_TL
        },
        BOTTOM_TOP {
            override val value: GradientDrawable.Orientation
                get() = GradientDrawable.Orientation.BOTTOM_TOP
        },
        BL_TR {
            override val value: GradientDrawable.Orientation
                get() = GradientDrawable.Orientation.BL_TR
        },
        LEFT_RIGHT {
            override val value: GradientDrawable.Orientation
                get() = GradientDrawable.Orientation.LEFT_RIGHT
        },
        TL_BR {
            override val value: GradientDrawable.Orientation
                get() = GradientDrawable.Orientation.TL_BR
        };

        /**
         * Every constant overrides this getter, so a new constant without a value will not
         * compile.
         */
        abstract val value: GradientDrawable.Orientation
    }

    /**
     * Gradient kinds whose value is the integer GradientDrawable expects, so LINEAR_GRADIENT
     * yields GradientDrawable.LINEAR_GRADIENT.
     */
    enum class Type {
        LINEAR_GRADIENT {
            override val value: Int get() = GradientDrawable.LINEAR_GRADIENT
        },
        RADIAL_GRADIENT {
            override val value: Int get() = GradientDrawable.RADIAL_GRADIENT
        },
        SWEEP_GRADIENT {
            override val value: Int get() = GradientDrawable.SWEEP_GRADIENT
        };

        /**
         * This is the platform's integer code, not the enum ordinal, so it stays correct if the
         * constants are reordered.
         */
        abstract val value: Int
    }
}
