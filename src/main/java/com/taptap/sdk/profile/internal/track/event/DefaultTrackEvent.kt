/*
 * Builds and reports business tracking events for the profile module. A Builder accumulates
 * TrackParams through reduce-and-copy steps, and build() adds the current UI style to ctx.
 * submit() then runs a coroutine that flattens the params into a string map and passes it to the
 * openlog reporter obtained from the service manager.
 */
package com.taptap.sdk.profile.internal.track.event

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.profile.internal.extension.getUiStyle
import com.taptap.sdk.profile.internal.track.event.TrackEvent.TrackParams
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import java.util.concurrent.Executors

internal class DefaultTrackEvent private constructor(override val trackParams: TrackParams) : TrackEvent {

    /**
     * The cast throws if the service manager hands back null or another type.
     */
    private val openLogService: OpenLogService by lazy {
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }

    /**
     * Each event creates its own single-thread executor with a thread named TapProfile; submit()
     * launches in this scope but switches to Dispatchers.IO.
     */
    override val coroutineScope: CoroutineScope =
        CoroutineScope(Executors.newSingleThreadExecutor { Thread(it, "TapProfile") }.asCoroutineDispatcher())

    /**
     * Initialising this field reads openLogService, so the lazy lookup actually runs during
     * construction.
     */
    private val openLog: ITapOpenlog? = openLogService
        .obtainOpenlog("TapProfile", "4.11.0")

    /**
     * Blank strings and empty maps are left out of the map. Each map is JSON-encoded into one
     * string value, and a failed encoding is logged and replaced by a fixed error text, so the
     * event is still sent. For example, ctx holding only ui_style_type becomes one ctx entry whose
     * value is that JSON object string.
     */
    private fun submitInternal() {
        var params = hashMapOf<String, String>()
        if (trackParams.page.isNotEmpty()) {
            params.put("page", trackParams.page)
        }
        if (trackParams.objectType.isNotEmpty()) {
            params.put("object_type", trackParams.objectType)
        }
        if (trackParams.ctx.isNotEmpty()) {
            val ctx: String? = try {
                TapJson.json.encodeToString(trackParams.ctx)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
            params.put("ctx", ctx ?: "json convert error")
        }
        if (trackParams.extras.isNotEmpty()) {
            val extras: String? = try {
                TapJson.json.encodeToString(trackParams.extras)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
            // The extras map is reported under the key extra, not extras.
            params.put("extra", extras ?: "json convert error")
        }
        if (trackParams.args.isNotEmpty()) {
            val args: String? = try {
                TapJson.json.encodeToString(trackParams.args)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
            params.put("args", args ?: "json convert error")
        }
        TapLogger.logi("TapProfileLog", "reportBizLog: action=${trackParams.action}, params=$params")
        // Nothing is reported when the openlog lookup gave null.
        openLog?.reportBusinessLog(null, trackParams.action, params)
    }

    private constructor(builder: Builder) : this(builder.params)

    /**
     * Each setter replaces _params with a modified copy and returns the builder for chaining.
     * Adding a key already in a map overwrites its value.
     */
    class Builder(action: String) {

        private var _params: TrackParams = TrackParams(action = action)

        val params: TrackParams
            get() = _params

        // Unlike ctx and extras, args accepts a null value.
        fun putArgs(key: String, value: String?): Builder {
            _params = _params.reduce {
                it.copy(args = it.args + (key to value))
            }
            return this
        }

        fun putCtx(key: String, value: String): Builder {
            _params = _params.reduce {
                it.copy(ctx = it.ctx + (key to value))
            }
            return this
        }

        fun putExtras(key: String, value: String): Builder {
            _params = _params.reduce {
                it.copy(extras = it.extras + (key to value))
            }
            return this
        }

        fun page(page: String): Builder {
            _params = _params.reduce {
                it.copy(page = page)
            }
            return this
        }

        fun objectType(objectType: String): Builder {
            _params = _params.reduce {
                it.copy(objectType = objectType)
            }
            return this
        }

        // Runs after all setters, so a ui_style_type put through putCtx is overwritten. Calling
        // build again re-reads the style and creates a separate event.
        fun build(): DefaultTrackEvent {
            // 记录当前的 UI 风格
            _params = _params.reduce {
                it.copy(ctx = it.ctx + ("ui_style_type" to getUiStyle()))
            }
            return DefaultTrackEvent(this)
        }
    }

    /**
     * Returns at once; encoding and reporting happen later, so the caller gets no result or error.
     */
    override fun submit() {
        coroutineScope.launch(Dispatchers.IO) {
            submitInternal()
        }
    }
}
