/*
 * Builds a RippleDrawable at construction from one ripple color, the content drawable and an
 * optional mask; build returns the same builder.
 */
package com.taptap.sdk.components.androidx.kdrawable

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable

class KRippleDrawableBuilder(
    color: Int,
    content: Drawable,
    mask: Drawable?,
) :
    KRippleDrawable {
    override val target: Drawable = RippleDrawable(
        ColorStateList.valueOf(color),
        content,
        mask
    )

    fun build(): KRippleDrawable = this
}
