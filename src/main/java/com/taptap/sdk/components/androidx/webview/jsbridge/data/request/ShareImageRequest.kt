/*
 * A page's share request: an optional base64 image and a file extension, which defaults to jpg.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.data.request

import kotlinx.serialization.Serializable

@Serializable
data class ShareImageRequest(
    val base64Image: String? = null,
    val fileExtension: String = "jpg",
)
