/*
 * Answers a JavaScript request for the device and SDK environment, ignoring the request payload.
 * It collects the brand, model, OS release and API level from Build, the locale display name, the
 * preferred language, the theme text, the configured screen orientation and the sharing flag fixed
 * at construction. The result is serialized with the default Json instance, logged, and returned
 * as a successful response.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.content.Context
import android.os.Build
import android.util.Log
import com.taptap.sdk.components.androidx.webview.jsbridge.JSHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.TapSDKEnvResponse
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.extensions.getThemeText
import com.taptap.sdk.kit.internal.utils.CommonUtils
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TapSdkEnvHandler(
    private val action: String,
    private val context: Context,
    private val sdkOptions: TapTapSdkOptions,
    private val isSharingEnabled: Boolean,
) : JSHandler {
    override fun getAction() = action
    override fun getContext() = context
    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        // The default Json instance is used here, not the TapJson instance that ShareImageHandler
        // uses for decoding.
        val json = Json
        val response =
            json.encodeToString(
                TapSDKEnvResponse(
                    brand = Build.MANUFACTURER,
                    model = Build.MODEL,
                    os = Build.VERSION.RELEASE,
                    osVersionInt = Build.VERSION.SDK_INT,
                    sdkVersion = "4.11.0",
                    region = CommonUtils.getCurrentLocale().displayName,
                    language = TapLocalizeUtil.getPreferredLanguage().language,
                    theme = getThemeText(),
                    screenOrientation = sdkOptions.screenOrientation,
                    isSharingEnable = isSharingEnabled,
                ),
            )
        // The full JSON, including device brand, model and locale, is written to the info log on
        // every call.
        Log.i("TapSdkEnvHandler", "env: $response")
        return JS2NativeResponse(success = true, response)
    }
}
