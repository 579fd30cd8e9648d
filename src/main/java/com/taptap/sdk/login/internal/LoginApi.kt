/*
 * Declares the two server steps of sign-in and the reply shapes they decode into. LoginServiceImpl
 * posts to authorize, reads AuthorizeResult.code from the reply's data, posts that code to token,
 * and maps TokenResult to a TapTapAccount.
 */
package com.taptap.sdk.login.internal

import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.common.network.data.response.BaseResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

@Module(name = "TapLogin", version = "4.11.0")
internal interface LoginApi {
    /** The sign-in service: the user grants the scopes; answers an authorization code. */
    @POST("oauth2/v1/authorize")
    suspend fun authorize(@Body body: JsonObject): BaseResponse

    /** Exchanges the code for the account and its tokens. */
    @POST("oauth2/v1/token")
    suspend fun token(@Body body: JsonObject): BaseResponse
}

@Serializable
internal data class AuthorizeResult(val code: String)

/**
 * scope arrives as one space-separated string, which toAccount splits into a set.
 */
@Serializable
internal data class TokenResult(
    val kid: String,
    @SerialName("token_type") val tokenType: String,
    @SerialName("mac_key") val macKey: String,
    @SerialName("mac_algorithm") val macAlgorithm: String,
    val scope: String,
    val openid: String,
    val unionid: String,
    val name: String? = null,
    val avatar: String? = null,
    val email: String? = null,
    @SerialName("sdk_token") val sdkToken: SdkTokenResult? = null,
)

/**
 * Here the key's wire name is mac_key, while the stored SdkToken names it key.
 */
@Serializable
internal data class SdkTokenResult(val kid: String, @SerialName("mac_key") val macKey: String)
