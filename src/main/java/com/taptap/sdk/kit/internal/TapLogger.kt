/*
 * Writes SDK logs to logcat, and writes errors and warnings (unless writeFile is false) to the
 * file log as well; disabling logging silences only the levels below warning.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    @JvmStatic
    var enabled: Boolean = true

    @JvmStatic
    fun logv(tag: String, msg: String) = log(Log.VERBOSE, tag, msg, null, false)

    @JvmStatic
    fun logd(tag: String, msg: String) = log(Log.DEBUG, tag, msg, null, false)

    @JvmStatic
    fun logi(tag: String, msg: String) = log(Log.INFO, tag, msg, null, false)

    @JvmStatic
    @JvmOverloads
    fun logw(tag: String, msg: String, writeFile: Boolean = true) = log(Log.WARN, tag, msg, null, writeFile)

    @JvmStatic
    @JvmOverloads
    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) =
        log(Log.ERROR, tag, message ?: throwable?.message.orEmpty(), throwable, true)

    private fun log(level: Int, tag: String, msg: String, t: Throwable?, writeFile: Boolean) {
        // Android log levels rise from VERBOSE to ERROR, so WARN and ERROR still pass when enabled
        // is false.
        if (!enabled && level < Log.WARN) return
        Log.println(level, tag, if (t == null) msg else msg + '\n' + Log.getStackTraceString(t))
        // The file line gets only the message; the stack trace goes to logcat alone.
        if (writeFile) TapSdkFileLogger.writeLog(level, "", tag, msg)
    }
}

fun logInfo(msg: String) = TapLogger.logi("TapSDK", msg)

fun logError(msg: String, t: Throwable? = null) = TapLogger.loge("TapSDK", msg, t)
