/*
 * Converts dp amounts to whole pixels through toPx, returned as Int or Float.
 */
package com.taptap.sdk.kit.internal.utils

import com.taptap.sdk.kit.internal.extensions.toPx

fun Int.getDip(): Int = toPx(toFloat())

fun getDp(dp: Int): Float = toPx(dp.toFloat()).toFloat()
