/*
 * Does not keep its target; build only returns this same instance.
 */
package com.taptap.sdk.components.androidx.kdrawable.size

import android.graphics.drawable.GradientDrawable

class KSizeBuilder(target: GradientDrawable) : KSize {
    fun build(): KSize = this
}
