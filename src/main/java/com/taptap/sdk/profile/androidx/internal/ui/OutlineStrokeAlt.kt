/*
 * Configures a KStroke with width 1f passed through toPx() and the common gray_01 color, resolved
 * from the held context on each invocation.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.content.Context
import androidx.core.content.ContextCompat
import com.taptap.sdk.common.R
import com.taptap.sdk.components.androidx.kdrawable.stroke.KStroke
import com.taptap.sdk.kit.internal.extensions.toPx

internal class OutlineStrokeAlt(
    private val context: Context,
) : Function1<@ParameterName(name = "stroke") KStroke, Unit> {
    override fun invoke(stroke: KStroke) {
        stroke.setWidth(1f.toPx())
        stroke.setColor(
            ContextCompat.getColor(context, R.color.tap_sdk_common_gray_01)
        )
    }
}
