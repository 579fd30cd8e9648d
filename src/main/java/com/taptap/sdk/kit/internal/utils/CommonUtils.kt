/*
 * Returns the first locale of the SDK context's resources, or of the system's without a context,
 * falling back to the JVM default.
 */
package com.taptap.sdk.kit.internal.utils

import android.content.res.Resources
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.Locale

object CommonUtils {
    @JvmStatic
    fun getCurrentLocale(): Locale {
        val config = (TapTapKit.contextOrNull()?.resources ?: Resources.getSystem()).configuration
        return if (config.locales.isEmpty) Locale.getDefault() else config.locales[0]
    }
}
