/*
 * Sends modules' business events to the openlog endpoint. Callers get one reporter per project and
 * version. Each report builds a JSON object with identity fields and the caller's parameters on
 * the calling thread, then posts it on an IO coroutine whose failure is only logged.
 */
package com.taptap.sdk.common.internal

import com.taptap.sdk.base.network.TapNetwork
import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.common.network.data.response.BaseResponse
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.servicemanager.annotation.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import retrofit2.http.Body
import retrofit2.http.POST
import java.util.concurrent.ConcurrentHashMap

/**
 * The interceptor turns this into the header X-Tap-SDK-Module: TapSDKCore/4.11.0.
 */
@Module(name = "TapSDKCore", version = "4.11.0")
internal interface OpenLogApi {
    @POST("openlog/v1/business")
    suspend fun report(@Body log: JsonObject): BaseResponse
}

/** Business logs ("open logs") of each module, sent to the log server in the background. */
@Service
internal object OpenLogServiceImpl : OpenLogService {
    /**
     * SupervisorJob keeps one failed send from cancelling the scope for later sends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val logs = ConcurrentHashMap<String, ITapOpenlog>()

    /**
     * Keyed by project/version. A concurrent first call may build an extra Openlog, but the map
     * keeps only one.
     */
    override fun obtainOpenlog(project: String, version: String): ITapOpenlog =
        logs.getOrPut("$project/$version") { Openlog(project, version) }

    private class Openlog(val project: String, val version: String) : ITapOpenlog {
        override fun reportBusinessLog(project: String?, action: String, params: Map<String, String>) {
            val log = buildJsonObject {
                // A null or blank project argument falls back to the reporter's own project;
                // version always comes from the reporter.
                put("project", JsonPrimitive(project?.takeIf { it.isNotBlank() } ?: this@Openlog.project))
                put("version", JsonPrimitive(version))
                put("action", JsonPrimitive(action))
                put("time", JsonPrimitive(TapTime.currentTimeInMillis))
                put("ua", JsonPrimitive(PlatformXUA.getTrackUA()))
                // device_id is present only when a context is known, and it holds JSON null if no
                // id is returned.
                TapTapKit.contextOrNull()?.let { put("device_id", JsonPrimitive(TapIdentifierUtil.getDeviceId(it))) }
                if (TapTapKit.isInitialized()) put("client_id", JsonPrimitive(TapTapKit.sdkOptions.clientId))
                put("properties", JsonObject(params.mapValues { JsonPrimitive(it.value) }))
            }
            // The time field is already fixed when the send starts, so it records when the event
            // was reported.
            scope.launch {
                runCatching { TapNetwork.create(OpenLogApi::class.java).report(log) }
                    .onFailure { TapLogger.loge("TapOpenlog", "$action not sent", it) }
            }
        }
    }
}
