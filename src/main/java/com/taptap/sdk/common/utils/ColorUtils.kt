package com.taptap.sdk.common.utils

import android.graphics.Color

object ColorUtils {
    /** Parses RRGGBB or AARRGGBB, with or without a leading '#'. */
    @JvmStatic
    fun parseColor(color: String): Int = Color.parseColor(if (color.startsWith("#")) color else "#$color")
}
