/*
 * Stroke settings for the drawable DSL, with width and colour set separately.
 */
package com.taptap.sdk.components.androidx.kdrawable.stroke

import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker

@DrawableDslMarker
interface KStroke {
    fun setWidth(width: Float)
    fun setColor(color: Int)
}
