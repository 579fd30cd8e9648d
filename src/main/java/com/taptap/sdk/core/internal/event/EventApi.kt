/*
 * Declares the Retrofit call that posts one event JSON object to event/v1/track and suspends until
 * the BaseResponse arrives.
 */
package com.taptap.sdk.core.internal.event

import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.common.network.data.response.BaseResponse
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

@Module(name = "TapTapEvent", version = "4.11.0")
internal interface EventApi {
    @POST("event/v1/track")
    suspend fun track(@Body event: JsonObject): BaseResponse
}
