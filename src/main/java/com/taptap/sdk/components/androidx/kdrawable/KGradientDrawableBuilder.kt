/*
 * Implements the gradient DSL by writing each setting straight into the wrapped GradientDrawable,
 * so nothing is buffered and build just returns the same object. Each nested block gets a fresh
 * builder over that same target.
 */
package com.taptap.sdk.components.androidx.kdrawable

import android.graphics.drawable.GradientDrawable

import com.taptap.sdk.components.androidx.kdrawable.corners.KCorners
import com.taptap.sdk.components.androidx.kdrawable.corners.KCornersBuilder
import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError
import com.taptap.sdk.components.androidx.kdrawable.gradient.KGradient
import com.taptap.sdk.components.androidx.kdrawable.gradient.KGradientBuilder
import com.taptap.sdk.components.androidx.kdrawable.shape.KShape
import com.taptap.sdk.components.androidx.kdrawable.size.KSize
import com.taptap.sdk.components.androidx.kdrawable.size.KSizeBuilder
import com.taptap.sdk.components.androidx.kdrawable.stroke.KStroke
import com.taptap.sdk.components.androidx.kdrawable.stroke.KStrokeBuilder
import com.taptap.sdk.components.androidx.kdrawable.utils.VersionUtil

class KGradientDrawableBuilder(override val target: GradientDrawable) :
    KGradientDrawable {

    override fun corners(block: KCorners.() -> Unit): KCorners {
        return KCornersBuilder(target).apply(block).build()
    }

    /**
     * Reads back NaN when VersionUtil.isAtLeastN() is false, because the platform getter is not
     * used in that case.
     */
    override var cornerRadius: Float
        get() = when {
            !VersionUtil.isAtLeastN() -> Float.NaN
            else -> target.cornerRadius
        }
        set(value) {
            target.cornerRadius = value
        }

    override fun size(block: KSize.() -> Unit): KSize {
        return KSizeBuilder(target).apply(block).build()
    }

    /**
     * Setting 48 calls setSize(48, 48), so width and height always match; reading returns only the
     * intrinsic width.
     */
    override var size: Int
        get() = target.intrinsicWidth
        set(value) {
            target.setSize(value, value)
        }

    /**
     * The backing field is only a cache. It starts as Rectangle without touching target, and each
     * assignment writes target.shape before the field so the two agree afterwards.
     */
    override var shape: KShape = KShape.Rectangle
        set(value) {
            target.shape = value.raw
            field = value
        }

    override fun gradient(block: KGradient.() -> Unit): KGradient {
        return KGradientBuilder(target).apply(block).build()
    }

    /**
     * Write-only: reading always throws NoGetterError.
     */
    override var solidColor: Int
        get() {
            throw NoGetterError()
        }
        set(value) {
            target.setColor(value)
        }

    override fun stroke(block: KStroke.() -> Unit): KStroke {
        return KStrokeBuilder(target).apply(block).build()
    }

    fun build(): KGradientDrawable = this
}
