/*
 * Scope for gradient-centre settings; it declares no members.
 */
package com.taptap.sdk.components.androidx.kdrawable.gradient

import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker

@DrawableDslMarker
interface KGradientCenter
