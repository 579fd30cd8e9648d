/*
 * Answers a JavaScript request for common SDK parameters, ignoring the request payload. It
 * serializes a CommonResponse built from the SDK options, the access token given at construction,
 * the tracking user agent and the device id, then adds an X-Tap-Ts field.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.content.Context
import com.taptap.sdk.components.androidx.webview.jsbridge.JSHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.CommonResponse
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

class TapSdkCommonParamsHandler(
    private val action: String,
    private val context: Context,
    private val sdkOptions: TapTapSdkOptions,
    private val accessToken: String?
) : JSHandler {
    override fun getAction() = action
    override fun getContext() = context
    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        val json = Json
        // A missing device id is sent as an empty string through orEmpty, while accessToken is
        // passed as is and may be null, since the constructor allows it.
        val response =
            json.encodeToString(
                CommonResponse(
                    userAgent = PlatformXUA.getTrackUA(),
                    osName = "Android",
                    appId = "TapLeaderboard",
                    sdkVersion = "4.11.0",
                    platform = "Android",
                    clientId = sdkOptions.clientId,
                    clientToken = sdkOptions.clientToken,
                    accessToken = accessToken,
                    deviceId = TapIdentifierUtil.getDeviceId(TapTapKit.context).orEmpty(),
                ),
            ).run {
                // The encoded string is parsed back into a JSONObject so that a field not declared
                // on CommonResponse can be added. The value is whole seconds from TapTime, so
                // 12,345 ms becomes "12".
                JSONObject(this)
                    .put("X-Tap-Ts", (TapTime.currentTimeInMillis / 1000).toString())
            }.toString()

        // The JSON text is the response payload, and the response is always marked successful.
        return JS2NativeResponse(success = true, response)
    }
}
