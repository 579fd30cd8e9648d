/*
 * Does not keep its target; build only returns this same instance.
 */
package com.taptap.sdk.components.androidx.kdrawable.gradient

import android.graphics.drawable.GradientDrawable

class KGradientCenterBuilder(target: GradientDrawable) : KGradientCenter {
    fun build(): KGradientCenter = this
}
