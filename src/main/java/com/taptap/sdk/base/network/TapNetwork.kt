package com.taptap.sdk.base.network

import com.taptap.sdk.kit.internal.json.TapJson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/** The SDK's HTTP layer: Retrofit on OkHttp, JSON through TapJson, the server address a setting. */
object TapNetwork {
    /** System property that points the SDK at its server; unset, a placeholder address is used. */
    const val URL_PROPERTY = "taptap.server.url"
    private const val DEFAULT_URL = "https://openapi.example"

    @JvmStatic
    val baseUrl: String
        get() = (System.getProperty(URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_URL).trimEnd('/')

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(TapHttpInterceptor())
            .build()
    }

    @JvmStatic
    @JvmOverloads
    fun retrofit(baseUrl: String = TapNetwork.baseUrl): Retrofit =
        Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .addConverterFactory(TapJson.json.asConverterFactory("application/json; charset=UTF-8".toMediaType()))
            .build()

    @JvmStatic
    fun <T> create(service: Class<T>): T = retrofit().create(service)
}
