/*
 * Scope for size settings; it declares no members.
 */
package com.taptap.sdk.components.androidx.kdrawable.size

import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker

@DrawableDslMarker
interface KSize
