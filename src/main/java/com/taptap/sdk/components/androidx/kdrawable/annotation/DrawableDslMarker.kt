/*
 * Inside marked builders, outer receivers cannot be reached implicitly.
 */
package com.taptap.sdk.components.androidx.kdrawable.annotation

@DslMarker
@Target(AnnotationTarget.CLASS)
annotation class DrawableDslMarker
