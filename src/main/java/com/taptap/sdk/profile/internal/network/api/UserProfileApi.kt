/*
 * Declares the profile card and follow/unfollow calls and builds them on a Retrofit whose first
 * converter decodes a reply's data field, so methods can return payload types such as
 * FriendshipResponse directly.
 */
package com.taptap.sdk.profile.internal.network.api

import com.taptap.sdk.base.network.TapNetwork
import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.base.network.annotation.RequiresAuthorization
import com.taptap.sdk.common.network.data.response.BaseResponse
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.profile.androidx.internal.network.request.FollowRequest
import com.taptap.sdk.profile.androidx.internal.network.request.UnfollowRequest
import com.taptap.sdk.profile.androidx.internal.network.response.FriendshipResponse
import com.taptap.sdk.profile.internal.network.response.UserProfileResponse
import kotlinx.serialization.serializer
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import java.lang.reflect.Type

@Module(name = "TapProfile", version = "4.11.0")
@RequiresAuthorization
internal interface UserProfileApi {
    @GET("profile/v1/card")
    suspend fun getUserProfile(@QueryMap params: Map<String, String>): UserProfileResponse

    @POST("relation/v1/follow")
    suspend fun follow(@Body request: FollowRequest): FriendshipResponse

    @POST("relation/v1/unfollow")
    suspend fun unfollow(@Body request: UnfollowRequest): FriendshipResponse
}

/**
 * Builds a new Retrofit and service on every call.
 */
internal fun provideApiService(): UserProfileApi = dataRetrofit().create(UserProfileApi::class.java)

/** The SDK's Retrofit whose replies are the `data` of the server's `{success, data}` envelope. */
internal fun dataRetrofit(baseUrl: String = TapNetwork.baseUrl): Retrofit =
    TapNetwork.retrofit(baseUrl).newBuilder().apply { converterFactories().add(0, DataConverterFactory) }.build()

private object DataConverterFactory : Converter.Factory() {
    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        // Returning null leaves BaseResponse replies to the later converters, which decode the
        // whole envelope.
        if (type == BaseResponse::class.java) return null
        // Resolved once per converter; a type with no serializer throws here, when the call's
        // converter is created.
        val serializer = TapJson.json.serializersModule.serializer(type)
        return Converter<ResponseBody, Any?> { body ->
            val data = TapJson.json.decodeFromString<BaseResponse>(body.string()).data
            // A missing data decodes as an empty object, so a type whose fields all have defaults
            // still decodes: FriendshipResponse gives both flags false.
            TapJson.json.decodeFromJsonElement(serializer, data ?: kotlinx.serialization.json.JsonObject(emptyMap()))
        }
    }
}
