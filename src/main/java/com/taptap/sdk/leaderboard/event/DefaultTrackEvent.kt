/*
 * Assembles leaderboard tracking events and reports them as business logs. A Builder accumulates
 * TrackParams by swapping in modified copies, build() passes those params to the private
 * constructor, and submit() launches submitInternal in the background. submitInternal flattens the
 * non-empty fields into a string map, encoding nested maps as JSON, and hands it to the open-log
 * reporter if one was obtained.
 */
package com.taptap.sdk.leaderboard.event

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.serialization.serializer

/**
 * Instances come only from Builder.build(). Each one creates its own single-thread executor.
 */
internal class DefaultTrackEvent private constructor(
    override val trackParams: TrackEvent.TrackParams
) : TrackEvent {

    private constructor(builder: Builder) : this(builder.getParams())

    override val coroutineScope: CoroutineScope = CoroutineScope(Executors.newSingleThreadExecutor {
        Thread("TapLeaderboard")
    }.asCoroutineDispatcher())

    private val openLogService by lazy {
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }

    /**
     * This is evaluated at construction, so the lazy openLogService is resolved right away. If it
     * returns null, submit only writes the local log line.
     */
    private val openLog: ITapOpenlog? =
        openLogService.obtainOpenlog("TapLeaderboard", "4.11.0")

    /**
     * Empty strings and empty maps are left out, so page="rank" with empty ctx yields {page=rank}.
     * When a map fails to encode, its key holds "json convert error", so the report is still sent.
     */
    private fun submitInternal() {
        val params: MutableMap<String, String> = HashMap()
        if (trackParams.page.isNotEmpty()) {
            params["page"] = trackParams.page
        }
        if (trackParams.objectType.isNotEmpty()) {
            params["object_type"] = trackParams.objectType
        }
        if (trackParams.ctx.isNotEmpty()) {
            params["ctx"] =
                encodeMap(trackParams.ctx) ?: "json convert error"
        }
        if (trackParams.extras.isNotEmpty()) {
            params["extra"] =
                encodeMap(trackParams.extras) ?: "json convert error"
        }
        if (trackParams.args.isNotEmpty()) {
            params["args"] =
                encodeMap(trackParams.args) ?: "json convert error"
        }
        TapLogger.logi("TapLeaderboard", "reportBizLog: action=${trackParams.action}, params=$params")
        openLog?.reportBusinessLog(action = trackParams.action, properties = params)
    }

    // Serializes the map to a JSON string, or returns null if encoding fails.
    private fun encodeMap(map: Map<String, String?>): String? {
        return try {
            val json = TapJson.json
            json.encodeToString(json.serializersModule.serializer<Map<String, String?>>(), map)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        }
    }

    override fun submit() {
        // Dispatchers.IO in the launch context replaces the scope's single-thread dispatcher, so
        // the report runs on the IO pool. submit returns without waiting.
        coroutineScope.launch(Dispatchers.IO) {
            submitInternal()
        }
    }

    class Builder(action: String) {
        /**
         * params starts with only action set. Every setter replaces it with a new copy.
         */
        private var params = TrackEvent.TrackParams(action = action)

        fun getParams(): TrackEvent.TrackParams {
            return params
        }

        fun objectType(objectType: String) = apply {
            params = params.reduce {
                it.copy(objectType = objectType)
            }
        }

        fun page(page: String) = apply {
            params = params.reduce {
                it.copy(page = page)
            }
        }

        /**
         * Calling this again with an existing key replaces the earlier value, because map plus
         * overwrites.
         */
        fun putCtx(key: String, value: String) = apply {
            params = params.reduce { prev ->
                prev.copy(ctx = prev.ctx + (key to value))
            }
        }

        fun putExtras(key: String, value: String) = apply {
            params = params.reduce { prev ->
                prev.copy(extras = prev.extras + (key to value))
            }
        }

        /**
         * Only args accepts null values, and encodeMap writes them as JSON null.
         */
        fun putArgs(key: String, value: String?) = apply {
            params = params.reduce { prev ->
                prev.copy(args = prev.args + (key to value))
            }
        }

        fun build() = DefaultTrackEvent(this)

    }
}
