package com.taptap.sdk.components.androidx.webview.jsbridge.data.request

import kotlinx.serialization.Serializable

/** One base64 chunk of an image the page wants saved. */
@Serializable
data class SaveImageRequest(
    val imageId: String,
    val chunkIndex: Int,
    val totalChunks: Int,
    val base64Data: String,
    val mimeType: String? = null,
    val saveAlbum: Boolean = false,
)
