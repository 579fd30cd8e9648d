/*
 * Serializable snapshot of client, app, token and device details. Only accessToken may be null;
 * every other field must be given.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.data.response

import kotlinx.serialization.Serializable

@Serializable
data class CommonResponse(
    val userAgent: String,
    val osName: String,
    val appId: String,
    val sdkVersion: String,
    val platform: String,
    val clientId: String,
    val clientToken: String,
    val accessToken: String?,
    val deviceId: String,
)
