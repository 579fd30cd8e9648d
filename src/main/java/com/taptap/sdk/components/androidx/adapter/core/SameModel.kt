package com.taptap.sdk.components.androidx.adapter.core

/** A row model that keeps its identity across lists through [uniqueId] (used by the diff). */
interface SameModel {
    var uniqueId: String
}
