/*
 * Adapts the callback-based TapTapCloudSave archive calls to an engine bridge that works only in
 * strings. Each override takes string arguments, usually calls the matching TapTapCloudSave method
 * with an anonymous callback, and turns whichever callback fires into one JSON string for
 * EngineBridgeCallback.onResult. Archives and archive lists are encoded with TapJson, and raw
 * bytes are sent as single-line Base64. Failures carry the SDK's code and message, built by
 * buildErrorJson. When any encoding step fails, the literal "json convert error" is sent instead,
 * so the engine callback is still invoked.
 */
package com.taptap.sdk.cloudsave.unity

import android.util.Base64
import androidx.annotation.Keep
import com.taptap.sdk.cloudsave.ArchiveData
import com.taptap.sdk.cloudsave.ArchiveMetadata
import com.taptap.sdk.cloudsave.TapTapCloudSave
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.enginebridge.generateBridgeFailureResult
import com.taptap.sdk.kit.internal.enginebridge.generateBridgeSuccessResult
import com.taptap.sdk.kit.internal.extensions.jsonString
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Decodes the string with TapJson; logs and returns null when decoding fails.
private inline fun <reified T> String.toBean(): T? = try {
    // The type parameter is reified, which is why the function must be inline: decodeFromString
    // picks the serializer for T at compile time, with no class object passed in.
    TapJson.json.decodeFromString<T>(this)
} catch (e: Exception) {
    // Every Exception is caught, including malformed JSON and a type mismatch, so bridge methods
    // see null instead of a thrown error.
    TapLogger.loge("TapJson", throwable = e)
    null
}

// Encodes the value with TapJson; logs and returns null when encoding fails.
private inline fun <reified T> T.toJsonString(): String? = try {
    // The serializer comes from the static type at the call site, so List<ArchiveData> in
    // getArchiveList is encoded as a JSON array of archives.
    TapJson.json.encodeToString(this)
} catch (e: Exception) {
    TapLogger.loge("TapJson", throwable = e)
    null
}

/**
 * Keep prevents R8 or ProGuard shrinking from removing or renaming this class and its members.
 */
@Keep
class BridgeCloudSaveServiceImpl : BridgeCloudSaveService {

    /**
     * Builds the map as errorCode then errorMessage, for example -1 and "Failed to parse
     * archiveMetadata" on the metadata path. The resulting string is passed to
     * generateBridgeFailureResult as its payload.
     */
    private fun buildErrorJson(errorCode: Int, errorMessage: String): String {
        val errorData = mapOf("errorCode" to errorCode, "errorMessage" to errorMessage)
        return jsonString(errorData)
    }

    override fun createArchive(
        archiveMetadata: String, archiveFilePath: String, coverFilePath: String?,
        callback: EngineBridgeCallback
    ) {
        // An empty or undecodable metadata string leaves metadata null, so the SDK is not called
        // and callback receives a failure result.
        val metadata =
            if (archiveMetadata.isEmpty()) null else archiveMetadata.toBean<ArchiveMetadata>()
        // The run block receives the decoded metadata as this, which becomes the first SDK
        // argument. The elvis branch below sends the failure result when metadata is null.
        metadata?.run {
            TapTapCloudSave.createArchive(this,
                archiveFilePath,
                coverFilePath,
                object : TapCloudSaveRequestCallback {
                    override fun onArchiveCreated(archive: ArchiveData) {
                        // The archive is first encoded to a JSON string and handed to the result
                        // builder. The whole result is then encoded a second time, producing the
                        // string the engine receives.
                        val result = generateBridgeSuccessResult(archive.toJsonString() ?: "json convert error")
                        val resultJson = result.toJsonString() ?: "json convert error"
                        TapLogger.logi("BridgeCloudSaveServiceImpl",
                            "onArchiveCreated: result=$resultJson")
                        callback.onResult(resultJson)
                    }

                    override fun onRequestError(errorCode: Int, errorMessage: String) {
                        // The SDK's error code and message are forwarded unchanged. Only the local
                        // metadata failure uses -1.
                        val result = generateBridgeFailureResult(buildErrorJson(errorCode, errorMessage))
                        val resultJson = result.toJsonString() ?: "json convert error"
                        TapLogger.logi("BridgeCloudSaveServiceImpl",
                            "onRequestError: result=$resultJson")
                        callback.onResult(resultJson)
                    }
                })
        } ?: callback.onResult(generateBridgeFailureResult(buildErrorJson(-1, "Failed to parse archiveMetadata")).toJsonString() ?: "json convert error")
    }

    /**
     * archiveUUID is not checked locally; any value, including an empty one, goes straight to the
     * SDK.
     */
    override fun deleteArchive(archiveUUID: String, callback: EngineBridgeCallback) {
        TapTapCloudSave.deleteArchive(archiveUUID, object : TapCloudSaveRequestCallback {
            // The deleted archive is reported with the same double encoding as in createArchive.
            override fun onArchiveDeleted(archive: ArchiveData) {
                val result = generateBridgeSuccessResult(archive.toJsonString() ?: "json convert error")
                val resultJson = result.toJsonString() ?: "json convert error"
                TapLogger.logi("BridgeCloudSaveServiceImpl",
                    "onArchiveDeleted: result=$resultJson")
                callback.onResult(resultJson)
            }

            override fun onRequestError(errorCode: Int, errorMessage: String) {
                val result = generateBridgeFailureResult(buildErrorJson(errorCode, errorMessage))
                val resultJson = result.toJsonString() ?: "json convert error"
                TapLogger.logi("BridgeCloudSaveServiceImpl",
                    "onRequestError: result=$resultJson")
                callback.onResult(resultJson)
            }
        })
    }

    /**
     * Both identifiers are passed straight through. The cover comes back as raw bytes and is
     * converted to text before it crosses the bridge.
     */
    override fun getArchiveCover(
        archiveUUID: String,
        archiveFileID: String,
        callback: EngineBridgeCallback
    ) {
        TapTapCloudSave.getArchiveCover(
            archiveUUID,
            archiveFileID,
            object : TapCloudSaveRequestCallback {
                override fun onArchiveCoverResult(coverData: ByteArray) {
                    // NO_WRAP yields one unbroken line, so the bytes fit in a single JSON string
                    // value. For example, the bytes 1, 2, 3 encode to "AQID".
                    val base64CoverData =
                        Base64.encodeToString(coverData, Base64.NO_WRAP)
                    val result = generateBridgeSuccessResult(base64CoverData)
                    val resultJson = result.toJsonString() ?: "json convert error"
                    TapLogger.logi("BridgeCloudSaveServiceImpl",
                        "onArchiveCoverResult: result=$resultJson")
                    callback.onResult(resultJson)
                }

                override fun onRequestError(errorCode: Int, errorMessage: String) {
                    val result = generateBridgeFailureResult(buildErrorJson(errorCode, errorMessage))
                    val resultJson = result.toJsonString() ?: "json convert error"
                    TapLogger.logi("BridgeCloudSaveServiceImpl",
                        "onRequestError: result=$resultJson")
                    callback.onResult(resultJson)
                }
            })
    }

    override fun getArchiveData(
        archiveUUID: String,
        archiveFileID: String,
        callback: EngineBridgeCallback
    ) {
        TapTapCloudSave.getArchiveData(
            archiveUUID,
            archiveFileID,
            object : TapCloudSaveRequestCallback {
                override fun onArchiveDataResult(archiveData: ByteArray) {
                    val base64ArchiveData =
                        Base64.encodeToString(archiveData, Base64.NO_WRAP)

                    val result = generateBridgeSuccessResult(base64ArchiveData)
                    val resultJson = result.toJsonString() ?: "json convert error"
                    TapLogger.logi("BridgeCloudSaveServiceImpl",
                        "onArchiveDataResult: result=$resultJson")
                    callback.onResult(resultJson)
                }

                override fun onRequestError(errorCode: Int, errorMessage: String) {
                    val result = generateBridgeFailureResult(buildErrorJson(errorCode, errorMessage))
                    val resultJson = result.toJsonString() ?: "json convert error"
                    TapLogger.logi("BridgeCloudSaveServiceImpl",
                        "onRequestError: result=$resultJson")
                    callback.onResult(resultJson)
                }
            })
    }

    override fun getArchiveList(callback: EngineBridgeCallback) {
        TapTapCloudSave.getArchiveList(object : TapCloudSaveRequestCallback {
            // Every archive in the list is encoded with the same ArchiveData serializer used for
            // single archives. An empty list becomes "[]".
            override fun onArchiveListResult(archiveList: List<ArchiveData>) {
                val result = generateBridgeSuccessResult(archiveList.toJsonString() ?: "json convert error")
                val resultJson = result.toJsonString() ?: "json convert error"
                TapLogger.logi("BridgeCloudSaveServiceImpl",
                    "onArchiveListResult: result=$resultJson")
                callback.onResult(resultJson)
            }

            override fun onRequestError(errorCode: Int, errorMessage: String) {
                val result = generateBridgeFailureResult(buildErrorJson(errorCode, errorMessage))
                val resultJson = result.toJsonString() ?: "json convert error"
                TapLogger.logi("BridgeCloudSaveServiceImpl",
                    "onRequestError: result=$resultJson")
                callback.onResult(resultJson)
            }
        })
    }

    /**
     * Unlike the request methods, this wrapper has no error branch. Every code the SDK reports,
     * whatever its value, is wrapped as a success result, and nothing is logged.
     */
    override fun registerCloudSaveCallback(callback: EngineBridgeCallback) {
        TapTapCloudSave.registerCloudSaveCallback(object : TapCloudSaveCallback {
            override fun onResult(code: Int) {
                // The code is passed as an Int, not a pre-encoded string, so its payload differs
                // in shape from the other success results.
                val result = generateBridgeSuccessResult(code)
                val resultJson = result.toJsonString() ?: "json convert error"
                callback.onResult(resultJson)
            }
        })
    }

    /**
     * Mirrors createArchive, with archiveUUID added to select the archive to overwrite.
     */
    override fun updateArchive(
        archiveUUID: String,
        archiveMetadata: String,
        archiveFilePath: String,
        coverFilePath: String?,
        callback: EngineBridgeCallback
    ) {
        // Same rule as createArchive: empty or undecodable metadata means the SDK is not called
        // and callback gets a failure result.
        val metadata =
            if (archiveMetadata.isEmpty()) null else archiveMetadata.toBean<ArchiveMetadata>()
        metadata?.run {
            // The SDK argument order differs from createArchive: the UUID comes first and the
            // decoded metadata second.
            TapTapCloudSave.updateArchive(archiveUUID,
                this,
                archiveFilePath,
                coverFilePath,
                object : TapCloudSaveRequestCallback {
                    // The updated archive returned by the SDK is encoded twice, exactly as in
                    // onArchiveCreated.
                    override fun onArchiveUpdated(archive: ArchiveData) {
                        val result = generateBridgeSuccessResult(archive.toJsonString() ?: "json convert error")
                        val resultJson = result.toJsonString() ?: "json convert error"
                        TapLogger.logi("BridgeCloudSaveServiceImpl",
                            "onArchiveUpdated: result=$resultJson")
                        callback.onResult(resultJson)
                    }

                    override fun onRequestError(errorCode: Int, errorMessage: String) {
                        val result = generateBridgeFailureResult(buildErrorJson(errorCode, errorMessage))
                        val resultJson = result.toJsonString() ?: "json convert error"
                        TapLogger.logi("BridgeCloudSaveServiceImpl",
                            "onRequestError: result=$resultJson")
                        callback.onResult(resultJson)
                    }
                })
        } ?: callback.onResult(generateBridgeFailureResult(buildErrorJson(-1, "Failed to parse archiveMetadata")).toJsonString() ?: "json convert error")
    }

}
