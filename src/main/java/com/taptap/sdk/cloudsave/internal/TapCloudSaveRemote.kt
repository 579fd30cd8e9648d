/*
 * Kotlin side of the native cloud save library. Each external function is bound to native code in
 * the library that TapCloudSaveInitTask loads, so it can only be called after that load succeeds.
 * Save operations return strings or byte arrays, while initialize and updateSdkToken return int
 * codes.
 */
package com.taptap.sdk.cloudsave.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapSdkFileLogger

internal object TapCloudSaveRemote {

    external fun version(): Int

    external fun setLogLevel(level: Int, logToConsole: Int)

    external fun initialize(param: String): Int

    external fun createSave(summary: String, archiveData: ByteArray, coverData: ByteArray?): String

    external fun deleteSave(recordId: String): String

    external fun updateSave(
        recordId: String,
        summary: String?,
        archiveData: ByteArray?,
        coverData: ByteArray?
    ): String

    external fun listSaves(): String

    external fun readSave(recordId: String, archiveUUID: String): ByteArray

    external fun readCover(recordId: String, coverUUID: String): ByteArray

    external fun updateSdkToken(param: String?): Int

    /**
     * Levels 1 to 4 map to verbose, debug, info and warn, and any other value logs as an error.
     * The file logger gets the raw tag and message without the prefixes.
     */
    fun log(level: Int, codeLocation: String, tag: String, message: String) {
        val safeTag = "TapSDK-$tag"
        val safeMsg = "[$codeLocation] $message"
        when (level) {
            1 -> TapLogger.logv(safeTag, safeMsg)
            2 -> TapLogger.logd(safeTag, safeMsg)
            3 -> TapLogger.logi(safeTag, safeMsg)
            4 -> TapLogger.logw(safeTag, safeMsg, false)
            else -> TapLogger.loge(safeTag, safeMsg)
        }

        TapSdkFileLogger.writeLog(level, codeLocation, tag, message)
    }
}
