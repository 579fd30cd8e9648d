/*
 * Tells whether the device runs API level 24 (Nougat) or higher.
 */
package com.taptap.sdk.components.androidx.kdrawable.utils

import android.os.Build

object VersionUtil {
    fun isAtLeastN(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}
