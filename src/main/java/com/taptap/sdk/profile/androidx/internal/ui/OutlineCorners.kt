/*
 * Sets a KCorners radius to 18f passed through toPx(); as an object, one stateless instance serves
 * every drawable.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import com.taptap.sdk.components.androidx.kdrawable.corners.KCorners
import com.taptap.sdk.kit.internal.extensions.toPx

internal object OutlineCorners : Function1<@ParameterName(name = "corners") KCorners, Unit> {
    override fun invoke(corners: KCorners) {
        corners.radius = 18f.toPx()
    }
}
