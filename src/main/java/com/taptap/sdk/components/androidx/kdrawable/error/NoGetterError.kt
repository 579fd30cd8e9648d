package com.taptap.sdk.components.androidx.kdrawable.error

/** Thrown on reading a write-only DSL property. */
class NoGetterError : Error("This property has no getter")
