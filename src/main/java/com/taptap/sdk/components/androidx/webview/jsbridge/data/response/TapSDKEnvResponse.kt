/*
 * Serializable environment details: device, OS, SDK version, region, language, theme, orientation
 * and sharing. Every field is required.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.data.response

import kotlinx.serialization.Serializable

@Serializable
data class TapSDKEnvResponse(
    val brand: String,
    val model: String,
    val os: String,
    val osVersionInt: Int,
    val sdkVersion: String,
    val region: String,
    val language: String,
    val theme: String,
    val screenOrientation: Int,
    val isSharingEnable: Boolean,
)
