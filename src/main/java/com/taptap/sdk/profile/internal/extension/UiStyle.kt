/*
 * Property form of getUiStyle, recomputed on every read.
 */
package com.taptap.sdk.profile.internal.extension

val uiStyle: String get() = getUiStyle()
