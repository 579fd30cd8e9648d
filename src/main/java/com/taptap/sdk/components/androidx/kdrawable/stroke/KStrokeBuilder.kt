package com.taptap.sdk.components.androidx.kdrawable.stroke

import android.graphics.drawable.GradientDrawable

/** Collects width and colour; [build] writes them to the target's stroke. */
class KStrokeBuilder(private val target: GradientDrawable) : KStroke {
    private var width = 0f
    private var color = 0

    override fun setWidth(width: Float) {
        this.width = width
    }

    override fun setColor(color: Int) {
        this.color = color
    }

    fun build(): KStroke = apply { target.setStroke(width.toInt(), color) }
}
