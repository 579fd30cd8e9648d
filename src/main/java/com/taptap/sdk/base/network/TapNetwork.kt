package com.taptap.sdk.base.network

import com.taptap.sdk.kit.internal.json.TapJson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/** The SDK's HTTP layer: Retrofit on OkHttp, JSON through TapJson, the server address a setting. */
object TapNetwork {
    /** System property that points the SDK at a server; without it the production address is used. */
    const val URL_PROPERTY = "taptap.server.url"
    private const val DEFAULT_URL = "https://openapi.taptap.cn"

    @JvmStatic
    val baseUrl: String
        get() = (System.getProperty(URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_URL).trimEnd('/')

    @JvmStatic
    val client: OkHttpClient by lazy {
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
    @JvmOverloads
    fun <T> create(service: Class<T>, baseUrl: String = TapNetwork.baseUrl): T = retrofit(baseUrl).create(service)

    inline fun <reified T> create(baseUrl: String = TapNetwork.baseUrl): T = create(T::class.java, baseUrl)
}
