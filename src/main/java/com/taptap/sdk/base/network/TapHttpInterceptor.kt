/*
 * OkHttp interceptor for every SDK request. It copies the request with the common headers and adds
 * the module header and the MAC authorization when the Retrofit API interface asks for them. After
 * the call it syncs the clock from the Date header and throws on any non-2xx reply. authorization
 * signs with the synced clock, so headers and signatures share one time base.
 */
package com.taptap.sdk.base.network

import android.util.Base64
import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.base.network.annotation.RequiresAuthorization
import com.taptap.sdk.common.network.data.response.BaseResponse
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import retrofit2.Invocation
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Adds the SDK headers (UA, client, device, language, module), the MAC authorization of the
 * signed-in account for `@RequiresAuthorization` APIs, keeps TapTime in step with the server's
 * Date, and turns error replies into [TapNetworkException].
 */
class TapHttpInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Null for requests not made through Retrofit; those get only the common headers.
        val api = request.tag(Invocation::class.java)?.method()?.declaringClass
        val builder = request.newBuilder()
            .header("User-Agent", PlatformXUA.getTrackUA())
            .header("X-Tap-Lang", TapLocalizeUtil.getPreferredLanguage().toLanguageTag())
        TapTapKit.contextOrNull()?.let { ctx -> TapIdentifierUtil.getDeviceId(ctx)?.let { builder.header("X-Tap-Device-Id", it) } }
        if (TapTapKit.isInitialized()) builder.header("X-Tap-Client-Id", TapTapKit.sdkOptions.clientId)
        api?.getAnnotation(Module::class.java)?.let { builder.header("X-Tap-SDK-Module", "${it.name}/${it.version}") }
        // An Authorization header set by the caller is kept. With no login service or no signed-in
        // account, the request goes out unsigned.
        if (api?.isAnnotationPresent(RequiresAuthorization::class.java) == true && request.header("Authorization") == null) {
            ServiceManager.getService(LoginService::class.java)?.currentTapAccount?.let {
                builder.header("Authorization", authorization(request, it))
            }
        }
        val response = chain.proceed(builder.build())
        // Runs before the status check, so error replies also correct the clock.
        response.headers.getDate("Date")?.let { TapTime.syncServerTime(it.time) }
        if (!response.isSuccessful) throw networkException(response)
        return response
    }

    private fun networkException(response: Response): TapNetworkException {
        val body = response.body?.string().orEmpty()
        // Expects a BaseResponse whose data is an error object. Any other body, or null data
        // through the !!, falls back to the HTTP code with the body text, or with the status
        // message when the body is empty.
        val err = runCatching {
            TapJson.json.decodeFromString<BaseResponse>(body).data!!.let { TapJson.json.decodeFromJsonElement<TapNetworkException.Error>(it) }
        }.getOrElse { TapNetworkException.Error(response.code, body.ifEmpty { response.message }) }
        return TapNetworkException(response.code, err)
    }

    companion object {
        /** The MAC access-token form: `MAC id,ts,nonce,mac` over ts, nonce, method, path, host and port. */
        @JvmStatic
        fun authorization(request: Request, account: TapTapAccount): String {
            val token = account.accessToken
            // Seconds from the server-synced clock: for example, 123456789 ms gives ts 123456.
            val ts = TapTime.currentTimeInMillis / 1000
            // The first 8 characters of a random UUID are hex digits.
            val nonce = UUID.randomUUID().toString().take(8)
            val url = request.url
            // For example, /v1/x with query a=1 is signed as /v1/x?a=1; without a query, no ? is
            // added.
            val path = url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
            // The port is the explicit one or the scheme default, such as 443 for https. The
            // string ends with an extra empty line.
            val normalized = "$ts\n$nonce\n${request.method}\n$path\n${url.host}\n${url.port}\n\n"
            // Any algorithm name containing 256 selects HmacSHA256; everything else selects
            // HmacSHA1.
            val algorithm = if (token.macAlgorithm.contains("256")) "HmacSHA256" else "HmacSHA1"
            val mac = Mac.getInstance(algorithm).apply { init(SecretKeySpec(token.macKey.toByteArray(), algorithm)) }
            val sign = Base64.encodeToString(mac.doFinal(normalized.toByteArray()), Base64.NO_WRAP)
            return "MAC id=\"${token.kid}\",ts=\"$ts\",nonce=\"$nonce\",mac=\"$sign\""
        }
    }
}
