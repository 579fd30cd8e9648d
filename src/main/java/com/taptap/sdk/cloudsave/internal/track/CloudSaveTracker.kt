/*
 * Reports cloud save lifecycle events (init, start, success, fail) to an open-log business logger.
 * Each track method builds a string map of arguments and encodes it to JSON with TapJson. It then
 * passes the JSON to reportBizLog under a single "args" key, all inside runAsync, and returns that
 * Job. If encoding throws, the error is logged and a fixed placeholder string is sent instead. The
 * logger is resolved lazily on first report and shared by every call.
 */
package com.taptap.sdk.cloudsave.internal.track

import com.taptap.sdk.cloudsave.internal.extensions.runAsync
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.Job
import kotlinx.serialization.encodeToString

internal object CloudSaveTracker {

    /**
     * Resolved on first access; the non-null cast throws if ServiceManager returns no
     * OpenLogService.
     */
    private val openLogService by lazy {
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }

    /**
     * When this is null, reportBizLog still writes its local info line but reports nothing.
     */
    private val loggerHelper: ITapOpenlog? by lazy { openLogService.obtainOpenlog("TapCloudSave", "4.11.0") }

    @Suppress("MemberVisibilityCanBePrivate")
    fun reportBizLog(action: String, params: Map<String, String> = mapOf()) {
        logInfo("reportBizLog: action=$action, params=$params")
        loggerHelper?.reportBusinessLog(action = action, params = params)
    }

    /**
     * trace sdk init.
     */
    fun trackInit(): Job = runAsync {
        val args = mapOf("func_name" to "init")
        val jsonArgs = try {
            TapJson.json.encodeToString<Map<String, String>>(args)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        // On encoding failure "args" holds plain placeholder text rather than JSON.
        reportBizLog("init", mapOf("args" to (jsonArgs ?: "json convert error")))
    }

    /**
     * trace cloudSave task start.
     */
    fun trackStart(funcName: String, sessionId: String): Job = runAsync {
        val args = mapOf("func_name" to funcName, "session_id" to sessionId)
        val jsonArgs = try {
            TapJson.json.encodeToString<Map<String, String>>(args)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        reportBizLog("start", mapOf("args" to (jsonArgs ?: "json convert error")))
    }

    /**
     * trace cloudSave task success.
     */
    fun trackSuccess(funcName: String, sessionId: String): Job = runAsync {
        val args = mapOf("func_name" to funcName, "session_id" to sessionId)
        val jsonArgs = try {
            TapJson.json.encodeToString<Map<String, String>>(args)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        reportBizLog("success", mapOf("args" to (jsonArgs ?: "json convert error")))
    }

    /**
     * trace cloudSave task fail.
     */
    fun trackFail(
        funcName: String, sessionId: String, errorCode: Int? = null, message: String? = null
    ): Job = runAsync {
        val args = mutableMapOf("func_name" to funcName, "session_id" to sessionId)
        // The optional keys are added only when supplied, so trackFail("upload", "s1", 500) sends
        // func_name, session_id and error_code "500" with no error_msg.
        errorCode?.let { args["error_code"] = it.toString() }
        message?.let { args["error_msg"] = it }
        val jsonArgs = try {
            TapJson.json.encodeToString<Map<String, String>>(args)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        reportBizLog("fail", mapOf("args" to (jsonArgs ?: "json convert error")))
    }
}
