package com.taptap.sdk.components.androidx.webview.jsbridge.data.response

import kotlinx.serialization.Serializable

/** Sent to the page with notifyImageSaveStatusChanged: saved locally, and copied to the album. */
@Serializable
data class ImageSaveStatusData(
    val imageId: String,
    val success: Boolean,
    val albumSaved: Boolean,
)
