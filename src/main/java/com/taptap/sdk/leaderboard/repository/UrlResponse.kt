/*
 * Serializable reply holding a nested url object with three required strings: browser, uri and
 * webview.
 */
package com.taptap.sdk.leaderboard.repository

import kotlinx.serialization.Serializable

@Serializable
data class UrlResponse(
    val url: Url
) {
    @Serializable
    data class Url(
        val browser: String,
        val uri: String,
        val webview: String
    )
}
