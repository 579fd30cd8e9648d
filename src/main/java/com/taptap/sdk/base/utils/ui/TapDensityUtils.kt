/*
 * Converts a dp count to pixels by passing it as a float to toPx.
 */
package com.taptap.sdk.base.utils.ui

import com.taptap.sdk.kit.internal.extensions.toPx

object TapDensityUtils {
    @JvmStatic
    fun getDip(dp: Int): Int = toPx(dp.toFloat())
}
