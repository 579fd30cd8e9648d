/*
 * Runs the cloud save requests for the SDK. Each public request method checks login, runs its work
 * through runAsync, calls TapCloudSaveRemote, decodes the reply with TapJson and reports to a
 * TapCloudSaveRequestCallback. Along the way, CloudSaveTracker records start, success or failure
 * under one session id. Text replies are decoded as a BaseResponse, and its success flag decides
 * whether the data element becomes a result model or a CloudSaveError; cover and save-data replies
 * are bytes with a leading status byte instead. A login callback registered in onInit pushes the
 * account token to TapCloudSaveRemote or clears it, and a shared listener list receives coarse
 * result codes through notifyResult.
 */
package com.taptap.sdk.cloudsave.internal

import com.taptap.sdk.cloudsave.ArchiveData
import com.taptap.sdk.cloudsave.ArchiveMetadata
import com.taptap.sdk.cloudsave.internal.extensions.runAsync
import com.taptap.sdk.cloudsave.internal.model.ArchiveListResponse
import com.taptap.sdk.cloudsave.internal.model.CloudSaveError
import com.taptap.sdk.cloudsave.internal.model.CloudSaveToken
import com.taptap.sdk.cloudsave.internal.track.CloudSaveTracker
import com.taptap.sdk.common.network.data.response.BaseResponse
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.toByteArray
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.login.TapTapLoginCallback
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.Job
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.decodeFromJsonElement
import java.io.File

/**
 * Singleton, so the listener list, the login callback and the lazily fetched login service are
 * shared by every caller in the process.
 */
internal object TapCloudSaveInternal {

    /**
     * Looked up once on first access and may be null, so every use goes through a safe call; a
     * missing service reads as not logged in to checkLogin and makes onInit a no-op.
     */
    private val loginService by lazy {
        ServiceManager.getService(LoginService::class.java)
    }

    /**
     * Listeners for coarse result codes such as 300001; written by registerCloudSaveCallback and
     * unregisterCloudSaveCallback and read only through a snapshot in notifyResult.
     */
    private val cloudSaveCallbacks = mutableListOf<TapCloudSaveCallback>()

    private val loginCallback = object : TapTapLoginCallback {

        // Status 200001 serializes the current sdkToken's kid and macKey as a CloudSaveToken JSON
        // string and hands it to TapCloudSaveRemote; status 200004 clears it by passing null; any
        // other status is only logged. When there is no account or no sdkToken, 200001 does
        // nothing at all.
        override fun onLoginStatusChange(status: Int) {
            logInfo("onLoginStatusChange: status=$status")
            when (status) {
                200001 -> {
                    loginService?.currentTapAccount?.sdkToken?.let {
                        val cloudSaveToken = CloudSaveToken(
                            it.kid,
                            it.macKey
                        )

                        // An encoding failure is logged rather than thrown, and the placeholder
                        // text below is passed on in place of the JSON, so the token update call
                        // still happens.
                        var result = try {
                            TapJson.json.encodeToString(cloudSaveToken)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }

                        if (result == null) {
                            result = "json convert error"
                        }

                        TapCloudSaveRemote.updateSdkToken(result)
                    }
                }

                200004 -> {
                    TapCloudSaveRemote.updateSdkToken(null)
                }
            }
        }

    }

    /**
     * Treats a missing or empty accessToken kid as not logged in. The 300001 result goes to the
     * registered cloud save callback and to the request callback.
     */
    private fun checkLogin(callback: TapCloudSaveRequestCallback): Boolean {
        // isNullOrEmpty covers both a broken chain (no service, account or access token, giving
        // null) and an empty kid. The listeners hear 300001 first, then the request callback gets
        // the same code, and returning false stops the caller before any file reads or network
        // work.
        if (loginService?.currentTapAccount?.accessToken?.kid.isNullOrEmpty()) {
            notifyResult(300001)
            callback.onRequestError(300001, "未登录，请先登录")
            logInfo("未登录，请先登录")
            return false
        }
        return true
    }

    /**
     * Reads the archive file and the optional cover fully into memory and sends them with the
     * metadata as JSON. On success it hands back the server's ArchiveData with four fields taken
     * from the caller's metadata. The returned Job comes straight from runAsync and may be null.
     * Results arrive through the callback, not the Job.
     */
    fun createArchive(
        archiveMetadata: ArchiveMetadata,
        archiveFilePath: String,
        archiveCoverPath: String?,
        callback: TapCloudSaveRequestCallback
    ): Job? {
        return runAsync {
            // One session id links this start event to the matching success or failure event in
            // CloudSaveTracker, so every tracker call below reuses it.
            val sessionId = generateSessionId()
            CloudSaveTracker.trackStart("createArchive", sessionId)
            if (!checkLogin(callback)) {
                CloudSaveTracker.trackFail("createArchive", sessionId, message = "not login")
                return@runAsync
            }

            // Any exception thrown inside this block lands in onFailure and is reported as code -1
            // with the exception message. That includes exceptions from file reads, the remote
            // call, or one of the callback methods invoked below.
            runCatching {
                val archiveBytes = File(archiveFilePath).toByteArray()
                // A null or empty cover path sends no cover bytes; the archive path gets no such
                // check and is read as given.
                val coverBytes =
                    if (archiveCoverPath.isNullOrEmpty()) null else File(archiveCoverPath).toByteArray()

                // Encoding failure is logged and the request still goes out, carrying the
                // placeholder string below as its metadata.
                var result = try {
                    TapJson.json.encodeToString(archiveMetadata)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }

                if (result == null) {
                    result = "json convert error"
                }

                val data = TapCloudSaveRemote.createSave(
                    result,
                    archiveBytes,
                    coverBytes
                )

                // A null or empty reply, or text that is not a BaseResponse, reaches the final
                // else and is tracked and reported as -1 with the parse-error message. With
                // success true, data must decode as ArchiveData; with success false, data decoding
                // as CloudSaveError yields the server's code and msg. Missing or undecodable data
                // in either branch falls to the elvis and reports -1.
                if (!data.isNullOrEmpty()) {
                    try {
                        TapJson.json.decodeFromString<BaseResponse>(data)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                } else {
                    null
                }.also {
                    if (it != null) {
                        if (it.success) {
                            it.data?.let { element ->
                                try {
                                    TapJson.json.decodeFromJsonElement<ArchiveData>(element)
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", throwable = e)
                                    null
                                }
                            }?.let { archive ->
                                CloudSaveTracker.trackSuccess("createArchive", sessionId)
                                // The copy overrides name, summary, extra and playtime with the
                                // values the caller sent, so the callback sees the request's
                                // values for these four fields whatever the response held. All
                                // other fields come from the decoded response.
                                callback.onArchiveCreated(
                                    archive.copy(
                                        name = archiveMetadata.name,
                                        summary = archiveMetadata.summary,
                                        extra = archiveMetadata.extra,
                                        playtime = archiveMetadata.playtime
                                    )
                                )
                            } ?: callback.onRequestError(-1, "创建存档失败: 数据解析异常")
                        } else {
                            it.data?.let { element ->
                                try {
                                    TapJson.json.decodeFromJsonElement<CloudSaveError>(element)
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", throwable = e)
                                    null
                                }
                            }?.let { error ->
                                CloudSaveTracker.trackFail(
                                    "createArchive",
                                    sessionId,
                                    error.code,
                                    error.msg
                                )
                                // Only this branch passes the server's own error code through;
                                // every other failure in this method reports either -1 or, from
                                // checkLogin, 300001.
                                callback.onRequestError(
                                    error.code,
                                    "创建存档失败: ${error.msg}"
                                )
                            } ?: callback.onRequestError(-1, "创建存档失败: 数据解析异常")
                        }
                    } else {
                        CloudSaveTracker.trackFail(
                            "createArchive",
                            sessionId,
                            message = "创建存档失败: 数据解析异常"
                        )
                        callback.onRequestError(
                            -1,
                            "创建存档失败: 数据解析异常"
                        )
                    }
                }

                // Reached only when nothing above threw; it logs the raw reply text, which may be
                // null.
                logInfo("createArchive result: $data")
            }.onFailure { t ->
                CloudSaveTracker.trackFail(
                    "createArchive",
                    sessionId,
                    message = "创建存档失败: ${t.message}"
                )
                callback.onRequestError(
                    -1,
                    "创建存档失败: ${t.message}"
                )
            }
        }
    }

    /**
     * Follows the same flow and decision path as createArchive, with the target archiveUUID sent
     * alongside the metadata, archive bytes and optional cover. The decoded ArchiveData goes to
     * onArchiveUpdated unchanged, without copying the caller's metadata fields back in.
     */
    fun updateArchive(
        archiveUUID: String,
        archiveMetadata: ArchiveMetadata,
        archiveFilePath: String,
        archiveCoverPath: String?,
        callback: TapCloudSaveRequestCallback
    ): Job? {
        return runAsync {
            val sessionId = generateSessionId()
            CloudSaveTracker.trackStart("updateArchive", sessionId)
            if (!checkLogin(callback)) {
                CloudSaveTracker.trackFail("updateArchive", sessionId, message = "not login")
                return@runAsync
            }

            runCatching {
                val archiveBytes = File(archiveFilePath).toByteArray()
                val coverBytes =
                    if (archiveCoverPath.isNullOrEmpty()) null else File(archiveCoverPath).toByteArray()

                var result = try {
                    TapJson.json.encodeToString(archiveMetadata)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }

                if (result == null) {
                    result = "json convert error"
                }

                // The placeholder-on-encoding-failure rule above applies here too, so a metadata
                // encoding error does not stop the upload.
                val data = TapCloudSaveRemote.updateSave(
                    archiveUUID,
                    result,
                    archiveBytes,
                    coverBytes
                )

                if (!data.isNullOrEmpty()) {
                    try {
                        TapJson.json.decodeFromString<BaseResponse>(data)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                } else {
                    null
                }.also {
                    if (it != null) {
                        if (it.success) {
                            it.data?.let { element ->
                                try {
                                    TapJson.json.decodeFromJsonElement<ArchiveData>(element)
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", throwable = e)
                                    null
                                }
                            }?.let { archive ->
                                CloudSaveTracker.trackSuccess("updateArchive", sessionId)
                                callback.onArchiveUpdated(archive)
                            } ?: callback.onRequestError(-1, "更新存档失败: 数据解析异常")
                        } else {
                            // Server errors are tracked with the prefixed message here, while the
                            // reported code is the server's own, as in createArchive.
                            it.data?.let { element ->
                                try {
                                    TapJson.json.decodeFromJsonElement<CloudSaveError>(element)
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", throwable = e)
                                    null
                                }
                            }?.let { error ->
                                CloudSaveTracker.trackFail(
                                    "updateArchive",
                                    sessionId,
                                    error.code,
                                    "更新存档失败: ${error.msg}"
                                )
                                callback.onRequestError(
                                    error.code,
                                    "更新存档失败: ${error.msg}"
                                )
                            } ?: callback.onRequestError(-1, "更新存档失败: 数据解析异常")
                        }
                    } else {
                        CloudSaveTracker.trackFail(
                            "updateArchive",
                            sessionId,
                            message = "更新存档失败: 数据解析异常"
                        )
                        callback.onRequestError(
                            -1,
                            "更新存档失败: 数据解析异常"
                        )
                    }
                }

                logInfo("updateArchive result: $data")
            }.onFailure { t ->
                CloudSaveTracker.trackFail(
                    "updateArchive",
                    sessionId,
                    message = "更新存档失败: ${t.message}"
                )
                callback.onRequestError(
                    -1,
                    "更新存档失败: ${t.message}"
                )
            }
        }
    }

    /**
     * Sends only the archive id. A reply flagged successful must still carry data that decodes as
     * ArchiveData, which is handed to onArchiveDeleted; without it the call reports -1 even though
     * the server set success.
     */
    fun deleteArchive(
        archiveUUID: String,
        callback: TapCloudSaveRequestCallback
    ): Job? {
        return runAsync {
            val sessionId = generateSessionId()
            CloudSaveTracker.trackStart("deleteArchive", sessionId)
            if (!checkLogin(callback)) {
                CloudSaveTracker.trackFail("deleteArchive",sessionId, message = "not login")
                return@runAsync
            }

            runCatching {
                val data = TapCloudSaveRemote.deleteSave(archiveUUID)

                // Same three-way decision as createArchive: unparsable or empty reply, success
                // with an ArchiveData, or failure with a CloudSaveError.
                if (!data.isNullOrEmpty()) {
                    try {
                        TapJson.json.decodeFromString<BaseResponse>(data)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                } else {
                    null
                }.also {
                    if (it != null) {
                        if (it.success) {
                            it.data?.let { element ->
                                try {
                                    TapJson.json.decodeFromJsonElement<ArchiveData>(element)
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", throwable = e)
                                    null
                                }
                            }?.let { archive ->
                                CloudSaveTracker.trackSuccess("deleteArchive",sessionId)
                                callback.onArchiveDeleted(archive)
                            } ?: callback.onRequestError(-1, "删除存档失败: 数据解析异常")
                        } else {
                            it.data?.let { element ->
                                try {
                                    TapJson.json.decodeFromJsonElement<CloudSaveError>(element)
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", throwable = e)
                                    null
                                }
                            }?.let { error ->
                                CloudSaveTracker.trackFail("deleteArchive",sessionId, error.code, "删除存档失败: ${error.msg}")
                                callback.onRequestError(
                                    error.code,
                                    "删除存档失败: ${error.msg}"
                                )
                            } ?: callback.onRequestError(-1, "删除存档失败: 数据解析异常")
                        }
                    } else {
                        CloudSaveTracker.trackFail("deleteArchive",sessionId, message = "删除存档失败: 数据解析异常")
                        callback.onRequestError(
                            -1,
                            "删除存档失败: 数据解析异常"
                        )
                    }
                }

                logInfo("deleteArchive result: $data")
            }.onFailure { t ->
                CloudSaveTracker.trackFail("deleteArchive",sessionId, message = "删除存档失败: ${t.message}")
                callback.onRequestError(
                    -1,
                    "删除存档失败: ${t.message}"
                )
            }
        }
    }

    /**
     * Success data is decoded as ArchiveListResponse, and only its saves value is passed to
     * onArchiveListResult, as is. No size or content check is made, so whatever the server lists
     * counts as success.
     */
    fun getArchiveList(callback: TapCloudSaveRequestCallback): Job? {
        return runAsync {
            val sessionId = generateSessionId()
            CloudSaveTracker.trackStart("getArchiveList", sessionId)
            if (!checkLogin(callback)) {
                CloudSaveTracker.trackFail("getArchiveList", sessionId, message = "not login")
                return@runAsync
            }

            runCatching {
                val data = TapCloudSaveRemote.listSaves()

                if (!data.isNullOrEmpty()) {
                    try {
                        TapJson.json.decodeFromString<BaseResponse>(data)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                } else {
                    null
                }.also {
                    if (it != null) {
                        if (it.success) {
                            it.data?.let { element ->
                                try {
                                    TapJson.json.decodeFromJsonElement<ArchiveListResponse>(element)
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", throwable = e)
                                    null
                                }
                            }?.let { response ->
                                CloudSaveTracker.trackSuccess("getArchiveList", sessionId)
                                // The tracker records success before the callback runs, so an
                                // exception thrown from onArchiveListResult is still reported as
                                // -1 through onFailure after a success event.
                                callback.onArchiveListResult(response.saves)
                            } ?: callback.onRequestError(-1, "获取存档列表失败: 数据解析异常")
                        } else {
                            it.data?.let { element ->
                                try {
                                    TapJson.json.decodeFromJsonElement<CloudSaveError>(element)
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", throwable = e)
                                    null
                                }
                            }?.let { error ->
                                CloudSaveTracker.trackFail("getArchiveList", sessionId, error.code, "获取存档列表失败: ${error.msg}")
                                callback.onRequestError(
                                    error.code,
                                    "获取存档列表失败: ${error.msg}"
                                )
                            } ?: callback.onRequestError(-1, "获取存档列表失败: 数据解析异常")
                        }
                    } else {
                        CloudSaveTracker.trackFail("getArchiveList", sessionId, message = "获取存档列表失败: 数据解析异常")
                        callback.onRequestError(
                            -1,
                            "获取存档列表失败: 数据解析异常"
                        )
                    }
                }

                logInfo("getArchiveList result: $data")
            }.onFailure { t ->
                CloudSaveTracker.trackFail("getArchiveList", sessionId, message = "获取存档列表失败: ${t.message}")
                callback.onRequestError(
                    -1,
                    "获取存档列表失败: ${t.message}"
                )
            }
        }
    }

    /**
     * Uses a byte reply instead of JSON text. On a zero status byte, the bytes after it go to
     * onArchiveCoverResult. Otherwise those bytes are read as UTF-8 JSON, and any parsed
     * BaseResponse is treated as an error carrier without checking its success flag; its data must
     * decode as CloudSaveError to report the server code.
     */
    fun getArchiveCover(
        archiveUUID: String,
        archiveFileID: String,
        callback: TapCloudSaveRequestCallback
    ): Job? {
        return runAsync {
            val sessionId = generateSessionId()
            CloudSaveTracker.trackStart("getArchiveCover", sessionId)
            if (!checkLogin(callback)) {
                CloudSaveTracker.trackFail("getArchiveCover", sessionId, message = "not login")
                return@runAsync
            }

            runCatching {
                // data is indexed directly, so an empty array makes data[0] throw an index error,
                // which runCatching turns into a -1 report with that exception's message.
                val data = TapCloudSaveRemote.readCover(archiveUUID, archiveFileID)

                // The first byte flags success (0); the rest is either the payload or an error response
                if (data[0].toInt() == 0) {
                    CloudSaveTracker.trackSuccess("getArchiveCover", sessionId)
                    // Example: a reply of [0, 7, 9] delivers [7, 9], and a reply of [0] delivers
                    // an empty array, since copyOfRange(1, 1) is empty.
                    callback.onArchiveCoverResult(data.copyOfRange(1, data.size))
                } else {
                    // Example: a reply of [1] leaves an empty string, so parsing is skipped and -1
                    // with the parse-error message is reported; a longer reply has its remaining
                    // bytes decoded as JSON.
                    val errMsg = String(data.copyOfRange(1, data.size), Charsets.UTF_8)
                    if (errMsg.isNotEmpty()) {
                        try {
                            TapJson.json.decodeFromString<BaseResponse>(errMsg)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    } else {
                        null
                    }.also {
                        if (it != null) {
                            it.data?.let { element ->
                                try {
                                    TapJson.json.decodeFromJsonElement<CloudSaveError>(element)
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", throwable = e)
                                    null
                                }
                            }?.let { error ->
                                CloudSaveTracker.trackFail("getArchiveCover", sessionId, error.code, "获取封面失败: ${error.msg}")
                                callback.onRequestError(
                                    error.code,
                                    "获取封面失败: ${error.msg}"
                                )
                            } ?: callback.onRequestError(-1, "获取封面失败: 数据解析异常")
                        } else callback.onRequestError(-1, "获取封面失败: 数据解析异常")
                    }
                }
            }.onFailure { t ->
                CloudSaveTracker.trackFail("getArchiveCover", sessionId, message = "获取封面失败: ${t.message}")
                callback.onRequestError(
                    -1,
                    "获取封面失败: ${t.message}"
                )
            }
        }
    }

    /**
     * Same byte protocol and error handling as getArchiveCover, but it fetches through readSave
     * and delivers the bytes after the status byte to onArchiveDataResult. A reply of [0]
     * therefore yields an empty payload rather than an error.
     */
    fun getArchiveData(
        archiveUUID: String,
        archiveFileID: String,
        callback: TapCloudSaveRequestCallback
    ): Job? {
        return runAsync {
            val sessionId = generateSessionId()
            CloudSaveTracker.trackStart("getArchiveData", sessionId)
            if (!checkLogin(callback)) {
                CloudSaveTracker.trackFail("getArchiveData", sessionId, message = "not login")
                return@runAsync
            }

            runCatching {
                val data = TapCloudSaveRemote.readSave(archiveUUID, archiveFileID)

                // The first byte flags success (0); the rest is either the payload or an error response
                if (data[0].toInt() == 0) {
                    CloudSaveTracker.trackSuccess("getArchiveData", sessionId)
                    // The status byte is stripped before delivery, so the callback receives only
                    // the stored save bytes.
                    callback.onArchiveDataResult(data.copyOfRange(1, data.size))
                } else {
                    val errMsg = String(data.copyOfRange(1, data.size), Charsets.UTF_8)
                    if (errMsg.isNotEmpty()) {
                        try {
                            TapJson.json.decodeFromString<BaseResponse>(errMsg)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    } else {
                        null
                    }.also {
                        if (it != null) {
                            it.data?.let { element ->
                                try {
                                    TapJson.json.decodeFromJsonElement<CloudSaveError>(element)
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", throwable = e)
                                    null
                                }
                            }?.let { error ->
                                CloudSaveTracker.trackFail("getArchiveData", sessionId, error.code, "获取存档失败: ${error.msg}")
                                callback.onRequestError(
                                    error.code,
                                    "获取存档失败: ${error.msg}"
                                )
                            } ?: callback.onRequestError(-1, "获取存档失败: 数据解析异常")
                        } else callback.onRequestError(-1, "获取存档失败: 数据解析异常")
                    }
                }
            }.onFailure { t ->
                CloudSaveTracker.trackFail("getArchiveData", sessionId, message = "获取存档失败: ${t.message}")
                callback.onRequestError(
                    -1,
                    "获取存档失败: ${t.message}"
                )
            }
        }
    }

    /**
     * Iterates over an array copy, so a listener that registers or unregisters from inside
     * onResult changes the list without disturbing this loop. When called from checkLogin it runs
     * inside the request's runAsync block.
     */
    fun notifyResult(result: Int) {
        cloudSaveCallbacks.toTypedArray().forEach {
            it.onResult(result)
        }
    }

    // TapCloudSave init
    fun onInit() {
        // Must run before login status changes for TapCloudSaveRemote to receive token updates,
        // since loginCallback is the only code here that sets or clears that token. With no login
        // service, nothing is registered.
        loginService?.registerTapLoginCallback(loginCallback)
    }

    // TapCloudSave register callback
    fun registerCloudSaveCallback(callback: TapCloudSaveCallback) {
        // Clearing first means a new registration replaces any earlier listener, leaving exactly
        // this callback in the list afterwards.
        cloudSaveCallbacks.clear()
        val sessionId = generateSessionId()
        CloudSaveTracker.trackStart("registerCloudSaveCallback", sessionId)
        if (!cloudSaveCallbacks.contains(callback)) {
            CloudSaveTracker.trackSuccess("registerCloudSaveCallback", sessionId)
            cloudSaveCallbacks += callback
        } else {
            CloudSaveTracker.trackFail("registerCloudSaveCallback", sessionId, message = "callback has already registered")
        }

    }

    // TapCloudSave unregister callback
    fun unregisterCloudSaveCallback(callback: TapCloudSaveCallback) {
        val sessionId = generateSessionId()
        CloudSaveTracker.trackStart("unregisterCloudSaveCallback", sessionId)
        CloudSaveTracker.trackSuccess("unregisterCloudSaveCallback", sessionId)
        // Removing a callback that is not registered leaves the list unchanged, and success is
        // tracked either way.
        cloudSaveCallbacks.remove(callback)
    }

}
