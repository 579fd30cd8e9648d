/*
 * Fires chat and invite requests for a user id on an IO coroutine and returns at once. Success is
 * only logged, while a failure is logged and its message shown as a toast on the main thread. Both
 * endpoints post a FollowRequest body and return BaseResponse, so the data-unwrapping converter
 * steps aside and the whole envelope is decoded.
 */
package com.taptap.sdk.profile.internal

import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.base.network.annotation.RequiresAuthorization
import com.taptap.sdk.common.network.data.response.BaseResponse
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.profile.androidx.internal.network.request.FollowRequest
import com.taptap.sdk.profile.internal.network.api.dataRetrofit
import com.taptap.sdk.relation.api.RelationService
import com.taptap.sdk.servicemanager.annotation.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.http.Body
import retrofit2.http.POST

@Module(name = "TapRelation", version = "4.11.0")
@RequiresAuthorization
internal interface RelationApi {
    @POST("relation/v1/chat")
    suspend fun chat(@Body request: FollowRequest): BaseResponse

    @POST("relation/v1/invite")
    suspend fun invite(@Body request: FollowRequest): BaseResponse
}

/** The friends service: asks the relation server to open a chat with, or invite into the game, a user. */
@Service
internal object RelationServiceImpl : RelationService {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Built on first use, which happens inside the IO coroutine, not on the caller's thread.
     */
    private val api by lazy { dataRetrofit().create(RelationApi::class.java) }

    override fun chatFriend(userId: String) = send("chat", userId) { api.chat(FollowRequest(userId)) }

    override fun inviteGame(userId: String) = send("invite", userId) { api.invite(FollowRequest(userId)) }

    private fun send(what: String, userId: String, call: suspend () -> BaseResponse) {
        scope.launch {
            // runCatching covers both building the api and the call, so a failure in either
            // reaches the toast.
            runCatching { call() }
                .onSuccess { TapLogger.logi("TapRelation", "$what $userId accepted") }
                .onFailure {
                    TapLogger.loge("TapRelation", "$what $userId refused", it)
                    withContext(Dispatchers.Main) { showToast(it.message) }
                }
        }
    }
}
