/*
 * Reads UI state from the kit context's resources, or from the system resources before setup.
 */
package com.taptap.sdk.kit.internal.extensions

import android.content.res.Configuration
import android.content.res.Resources
import com.taptap.sdk.kit.internal.TapTapKit

private fun configuration(): Configuration =
    (TapTapKit.contextOrNull()?.resources ?: Resources.getSystem()).configuration

fun getThemeText(): String =
    if (configuration().uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"

fun isLandscape(): Boolean = configuration().orientation == Configuration.ORIENTATION_LANDSCAPE

private fun density(): Float = (TapTapKit.contextOrNull()?.resources ?: Resources.getSystem()).displayMetrics.density

/**
 * Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5
 * = 28 px. The Float form does not round.
 */
fun toPx(dp: Float): Int = (dp * density() + 0.5f).toInt()

@JvmName("floatToPx")
fun Float.toPx(): Float = this * density()
