/*
 * Routes engine calls, each described by a JSON request naming a method and an optional params
 * string, to cloud save operations on TapTapCloudSave. route decodes the request, looks the method
 * up in RouteMethod, checks that the needed params and callback are present, and dispatches to one
 * handler. Rejected requests and caught exceptions come back at once as a
 * {"success":false,"message":...} string. Once an asynchronous operation has been started, its
 * handler returns an acceptance string, and the outcome arrives later through the
 * EngineBridgeCallback as a serialized bridge success or failure result. The only state shared
 * across calls is registeredCallback, which links a register request to a later unregister
 * request.
 */
package com.taptap.sdk.cloudsave.internal.ue

import android.app.Activity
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
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import org.json.JSONObject

/**
 * Unreal Engine 路由器，用于处理 UE 调用
 *
 * 统一的路由入口，处理所有 UE 方法调用
 */
@Keep
object TapCloudSaveUERouter {
    private const val TAG = "TapCloudSaveUERouter"

    /**
     * 最后一次注册的回调实例。unregisterCloudSaveCallback 不接收传入的 callback 参数，
     * 因此用 registerCloudSaveCallback 时保存的实例来匹配注销。
     */
    private var registeredCallback: TapCloudSaveCallback? = null

    /** Route method enumeration */
    enum class RouteMethod(
        val methodName: String,
        val requiresActivity: Boolean = false,
        val requiresParams: Boolean = false,
        val isAsync: Boolean = false
    ) {
        // Callback registration (always async via callback)
        REGISTER_CLOUD_SAVE_CALLBACK("registerCloudSaveCallback", isAsync = true),
        /**
         * This entry sets none of the flags, so route returns its result directly and accepts a
         * null callback or empty params. Each other entry is asynchronous and must be given a
         * callback.
         */
        UNREGISTER_CLOUD_SAVE_CALLBACK("unregisterCloudSaveCallback"),

        // Archive operations
        CREATE_ARCHIVE("createArchive", requiresParams = true, isAsync = true),
        UPDATE_ARCHIVE("updateArchive", requiresParams = true, isAsync = true),
        DELETE_ARCHIVE("deleteArchive", requiresParams = true, isAsync = true),
        /**
         * GET_ARCHIVE_LIST needs no params, so route neither checks params nor passes them to its
         * handler.
         */
        GET_ARCHIVE_LIST("getArchiveList", isAsync = true),
        GET_ARCHIVE_DATA("getArchiveData", requiresParams = true, isAsync = true),
        GET_ARCHIVE_COVER("getArchiveCover", requiresParams = true, isAsync = true);

        companion object {
            /** 根据方法名查找对应的枚举值 */
            fun fromString(methodName: String): RouteMethod? {
                // Performs a linear, case-sensitive match on methodName. For example,
                // "createArchive" matches CREATE_ARCHIVE, but "CreateArchive" returns null, and
                // route then answers "Unknown method: CreateArchive".
                return values().find { it.methodName == methodName }
            }
        }
    }

    /**
     * Decoded from the whole requestJson. params is typed as a string, and each handler parses its
     * contents again with JSONObject to read its own keys.
     */
    @Serializable
    data class RouteRequest(
        val method: String,
        val params: String? = null
    )

    /**
     * 路由入口
     *
     * @param activity Android Activity
     * @param requestJson 路由请求 JSON
     * @param callback 引擎桥接回调
     * @return 同步方法直接返回 JSON 结果；异步方法返回 `{"success":true,"async":true}`，真正结果通过 callback 分发
     */
    @JvmStatic
    fun route(
        activity: Activity?,
        requestJson: String,
        callback: EngineBridgeCallback?
    ): String {
        /**
         * Any exception thrown while decoding, validating, dispatching or logging is caught below,
         * so the caller receives an error JSON string instead of an exception.
         */
        return try {
            TapLogger.logi(TAG, "========================================")
            TapLogger.logi(TAG, "TapCloudSaveUERouter.route START")
            TapLogger.logi(TAG, "RequestJson: $requestJson")
            // Only the callback's class name is logged, or "null" when no callback was given.
            TapLogger.logi(TAG, "Callback: ${callback?.javaClass?.simpleName}")

            // 解析路由请求对象
            val routeRequest: RouteRequest? = if (requestJson.isEmpty()) {
                null
            } else {
                requestJson.toObject()
            }

            // An empty requestJson skips the decoder. JSON that cannot be decoded into
            // RouteRequest also yields null, because toObject returns null on failure. Both cases
            // end here.
            if (routeRequest == null) {
                return createErrorResponse("Failed to parse route request")
            }

            val method = routeRequest.method
            val params = routeRequest.params

            // params is cut to its first 200 characters in the log so that large metadata strings
            // do not flood it.
            TapLogger.logi(TAG, "Method: $method, Params: ${params?.take(200)}")

            // 校验 method 是否有效
            val routeMethod = RouteMethod.fromString(method)
                ?: return createErrorResponse("Unknown method: $method")

            // 校验 activity 参数
            if (routeMethod.requiresActivity && activity == null) {
                return createErrorResponse("Activity is required for ${routeMethod.methodName}")
            }

            // 校验 params 参数
            if (routeMethod.requiresParams && params.isNullOrEmpty()) {
                // isNullOrEmpty rejects null and "". A whitespace-only params string passes this
                // check, then fails in the handler's JSONObject constructor and comes back as an
                // "Error: ..." response.
                return createErrorResponse("Params is required for ${routeMethod.methodName}")
            }

            // 校验异步方法必须提供 callback
            if (routeMethod.isAsync && callback == null) {
                return createErrorResponse("Callback is required for async method: ${routeMethod.methodName}")
            }

            // 根据 method 分发到具体处理方法
            // 异步方法仅返回 "{"success":true,"async":true}" 表示已受理，真正结果通过 callback 分发
            val result = when (routeMethod) {
                // The !! operators rely on the checks above: requiresParams guarantees a non-empty
                // params string, and isAsync guarantees a non-null callback for every branch that
                // uses one.
                RouteMethod.REGISTER_CLOUD_SAVE_CALLBACK -> registerCloudSaveCallback(callback!!)
                RouteMethod.UNREGISTER_CLOUD_SAVE_CALLBACK -> unregisterCloudSaveCallback()
                RouteMethod.CREATE_ARCHIVE -> createArchive(params!!, callback!!)
                RouteMethod.UPDATE_ARCHIVE -> updateArchive(params!!, callback!!)
                RouteMethod.DELETE_ARCHIVE -> deleteArchive(params!!, callback!!)
                RouteMethod.GET_ARCHIVE_LIST -> getArchiveList(callback!!)
                RouteMethod.GET_ARCHIVE_DATA -> getArchiveData(params!!, callback!!)
                RouteMethod.GET_ARCHIVE_COVER -> getArchiveCover(params!!, callback!!)
            }

            TapLogger.logi(TAG, "Route success: ${routeMethod.methodName}, result: $result")
            TapLogger.logi(TAG, "========================================")
            // This is the handler's own string. It may be an acceptance, a success, or an error
            // response that the handler returned after its own validation.
            result
        } catch (e: Exception) {
            TapLogger.loge(TAG, "Route error: ${e.message}", e)
            TapLogger.logi(TAG, "========================================")
            // Exceptions are reported synchronously with their message, so an async request that
            // fails here never invokes its callback.
            createErrorResponse("Route error: ${e.message}")
        }
    }

    /**
     * 注册回调到 TapTapCloudSave.registerCloudSaveCallback
     * @param callback UE 回调（用于接收注册结果）
     * @return {"success":true,"async":true}，真正结果通过 callback 分发
     */
    private fun registerCloudSaveCallback(callback: EngineBridgeCallback): String {
        // Wraps the engine callback in a TapCloudSaveCallback. Each onResult(resultCode) is turned
        // into a bridge success result carrying that code, serialized, and forwarded to the
        // engine. Only the latest wrapper is kept in registeredCallback, so after a second
        // registration, unregister can remove only the newer wrapper.
        return try {
            TapLogger.logi(TAG, "registerCloudSaveCallback: registering")
            if (registeredCallback != null) {
                TapLogger.logw(TAG, "registerCloudSaveCallback called while one is already registered; previous will be replaced")
            }
            val tapCallback = object : TapCloudSaveCallback {
                override fun onResult(resultCode: Int) {
                    val bridgeResult = generateBridgeSuccessResult(resultCode)
                    // If serialization fails, the literal text "json convert error" is forwarded
                    // in place of JSON. Every callback in this object follows the same pattern.
                    val resultJson = bridgeResult.encodeJson() ?: "json convert error"
                    TapLogger.logi(TAG, "onResult: resultCode=$resultCode, result=$resultJson")
                    callback.onResult(resultJson)
                }
            }
            // The wrapper is stored before it is handed to TapTapCloudSave so that
            // unregisterCloudSaveCallback can later pass back this same instance.
            registeredCallback = tapCallback
            TapTapCloudSave.registerCloudSaveCallback(tapCallback)
            TapLogger.logi(TAG, "registerCloudSaveCallback: registered")
            // The engine callback stays referenced by the wrapper and receives each result that
            // TapTapCloudSave reports after this point.
            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "registerCloudSaveCallback error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 注销回调
     * @return {"success":true}
     */
    private fun unregisterCloudSaveCallback(): String {
        // Calling this with nothing registered still returns {"success":true}. The stored
        // reference is cleared only after TapTapCloudSave.unregisterCloudSaveCallback returns. If
        // that call throws, the reference is kept and an error response is returned.
        return try {
            val callback = registeredCallback
            if (callback != null) {
                TapTapCloudSave.unregisterCloudSaveCallback(callback)
                registeredCallback = null
                TapLogger.logi(TAG, "unregisterCloudSaveCallback: callback unregistered")
            } else {
                TapLogger.logi(TAG, "unregisterCloudSaveCallback: no callback registered, skipping")
            }
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "unregisterCloudSaveCallback error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /** 创建存档
     * @param argsJson JSON 包含 archiveMetadata(必需), archiveFilePath(必需), archiveCoverPath(可选)
     * @param callback UE 回调（用于接收异步创建结果）
     * @return {"success":true,"async":true}，真正结果通过 callback 分发
     */
    private fun createArchive(argsJson: String, callback: EngineBridgeCallback): String {
        // Validation failures are returned synchronously, and the callback is not invoked for
        // them. Only after TapTapCloudSave.createArchive is called does the outcome travel through
        // the callback.
        return try {
            val json = JSONObject(argsJson)
            val archiveMetadataJson = json.optString("archiveMetadata", "")
            val archiveFilePath = json.optString("archiveFilePath", "")
            // An absent or empty archiveCoverPath becomes null, which makes the cover optional. A
            // whitespace-only value is not empty and is passed through unchanged.
            val archiveCoverPath = json.optString("archiveCoverPath", "").ifEmpty { null }

            // Checks run in order, so a request missing both fields reports only "archiveMetadata
            // is required".
            if (archiveMetadataJson.isBlank()) {
                return createErrorResponse("archiveMetadata is required")
            }
            if (archiveFilePath.isBlank()) {
                return createErrorResponse("archiveFilePath is required")
            }

            val archiveMetadata = if (archiveMetadataJson.isNotEmpty()) (archiveMetadataJson.toObject<ArchiveMetadata>()) else null
            // toObject returns null for metadata text that does not decode into ArchiveMetadata,
            // for example "{", which gives "Failed to parse archiveMetadata".
            if (archiveMetadata == null) {
                return createErrorResponse("Failed to parse archiveMetadata")
            }

            TapTapCloudSave.createArchive(
                archiveMetadata,
                archiveFilePath,
                archiveCoverPath,
                object : TapCloudSaveRequestCallback {
                    override fun onArchiveCreated(archive: ArchiveData) {
                        // The bridge result's data is the archive's JSON text carried as a string,
                        // so the engine decodes the envelope first and then the archive inside it.
                        val bridgeResult = generateBridgeSuccessResult(
                            archive.encodeJson() ?: "json convert error"
                        )
                        val json = bridgeResult.encodeJson() ?: "json convert error"
                        TapLogger.logi(TAG, "onArchiveCreated: result=$json")
                        callback.onResult(json)
                    }

                    override fun onRequestError(errorCode: Int, errorMessage: String) {
                        // The failure payload is the string built by buildErrorJson, holding
                        // errorCode and errorMessage, wrapped in a bridge failure result.
                        val bridgeResult = generateBridgeFailureResult(
                            buildErrorJson(errorCode, errorMessage)
                        )
                        val json = bridgeResult.encodeJson() ?: "json convert error"
                        TapLogger.loge(TAG, "createArchive onRequestError: result=$json")
                        callback.onResult(json)
                    }
                }
            )
            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "createArchive error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /** 删除存档
     *@param argsJson JSON 包含 archiveUUID(必需)
     * @param callback UE 回调（用于接收异步删除结果）
     * @return {"success":true,"async":true}，真正结果通过 callback 分发
     */
    private fun deleteArchive(argsJson: String, callback: EngineBridgeCallback): String {
        // Needs only archiveUUID. Blank values such as "" or "   " are rejected synchronously
        // before any request is made.
        return try {
            val json = JSONObject(argsJson)
            val archiveUUID = json.optString("archiveUUID", "")

            if (archiveUUID.isBlank()) {
                return createErrorResponse("archiveUUID is required")
            }

            TapTapCloudSave.deleteArchive(
                archiveUUID,
                object : TapCloudSaveRequestCallback {
                    override fun onArchiveDeleted(archive: ArchiveData) {
                        val bridgeResult = generateBridgeSuccessResult(
                            archive.encodeJson() ?: "json convert error"
                        )
                        val json = bridgeResult.encodeJson() ?: "json convert error"
                        TapLogger.logi(TAG, "onArchiveDeleted: result=$json")
                        callback.onResult(json)
                    }

                    override fun onRequestError(errorCode: Int, errorMessage: String) {
                        val bridgeResult = generateBridgeFailureResult(
                            buildErrorJson(errorCode, errorMessage)
                        )
                        val json = bridgeResult.encodeJson() ?: "json convert error"
                        TapLogger.loge(TAG, "deleteArchive onRequestError: result=$json")
                        callback.onResult(json)
                    }
                }
            )
            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "deleteArchive error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /** 获取存档封面
     * @param argsJson JSON 包含 archiveUUID(必需), archiveFileID(必需)
     * @return {"success":true,"async":true}，Base64 封面数据通过 callback 分发
     */
    private fun getArchiveCover(argsJson: String, callback: EngineBridgeCallback): String {
        // Both identifiers are required and are checked in order, so when both are missing the
        // response names archiveUUID.
        return try {
            val json = JSONObject(argsJson)
            val archiveUUID = json.optString("archiveUUID", "")
            val archiveFileID = json.optString("archiveFileID", "")

            if (archiveUUID.isBlank()) {
                return createErrorResponse("archiveUUID is required")
            }
            if (archiveFileID.isBlank()) {
                return createErrorResponse("archiveFileID is required")
            }

            TapTapCloudSave.getArchiveCover(
                archiveUUID,
                archiveFileID,
                object : TapCloudSaveRequestCallback {
                    override fun onArchiveCoverResult(coverData: ByteArray) {
                        // data 字段按约定为 Base64 字符串
                        val base64Cover = android.util.Base64.encodeToString(
                            coverData,
                            android.util.Base64.NO_WRAP
                        )

                        val bridgeResult = generateBridgeSuccessResult(base64Cover)
                        val json = bridgeResult.encodeJson() ?: "json convert error"
                        // Only the byte count is logged, never the cover contents.
                        TapLogger.logi(TAG, "onArchiveCoverResult: bytes=${coverData.size}")
                        callback.onResult(json)
                    }

                    override fun onRequestError(errorCode: Int, errorMessage: String) {
                        val bridgeResult = generateBridgeFailureResult(
                            buildErrorJson(errorCode, errorMessage)
                        )
                        val json = bridgeResult.encodeJson() ?: "json convert error"
                        TapLogger.loge(TAG, "getArchiveCover onRequestError: result=$json")
                        callback.onResult(json)
                    }
                }
            )

            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getArchiveCover error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /** 获取存档数据
     * @param argsJson JSON 包含 archiveUUID(必需), archiveFileID(必需)
     * @return {"success":true,"async":true}，Base64 存档数据通过 callback 分发
     */
    private fun getArchiveData(argsJson: String, callback: EngineBridgeCallback): String {
        // Reads the same two identifiers as getArchiveCover and rejects them in the same order.
        // The raw archive bytes are returned Base64-encoded through the callback.
        return try {
            val json = JSONObject(argsJson)
            val archiveUUID = json.optString("archiveUUID", "")
            val archiveFileID = json.optString("archiveFileID", "")

            if (archiveUUID.isBlank()) {
                return createErrorResponse("archiveUUID is required")
            }
            if (archiveFileID.isBlank()) {
                return createErrorResponse("archiveFileID is required")
            }

            TapTapCloudSave.getArchiveData(
                archiveUUID,
                archiveFileID,
                object : TapCloudSaveRequestCallback {
                    override fun onArchiveDataResult(archiveData: ByteArray) {
                        // data 字段按约定为 Base64 字符串
                        val base64Data = Base64.encodeToString(
                            archiveData,
                            Base64.NO_WRAP
                        )
                        val bridgeResult = generateBridgeSuccessResult(base64Data)
                        val json = bridgeResult.encodeJson() ?: "json convert error"

                        // Only the size is logged because the archive payload can be large.
                        TapLogger.logi(TAG, "onArchiveDataResult: bytes=${archiveData.size}")
                        callback.onResult(json)
                    }

                    override fun onRequestError(errorCode: Int, errorMessage: String) {
                        val bridgeResult = generateBridgeFailureResult(
                            buildErrorJson(errorCode, errorMessage)
                        )
                        val json = bridgeResult.encodeJson() ?: "json convert error"
                        TapLogger.loge(TAG, "getArchiveData onRequestError: result=$json")
                        callback.onResult(json)
                    }
                }
            )

            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getArchiveData error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Takes no params. The result list is serialized as a JSON array string inside the bridge
     * success result, so an empty list arrives as "[]".
     */
    private fun getArchiveList(callback: EngineBridgeCallback): String {
        return try {
            TapTapCloudSave.getArchiveList(object : TapCloudSaveRequestCallback {
                override fun onArchiveListResult(archiveList: List<ArchiveData>) {
                    val bridgeResult = generateBridgeSuccessResult(
                        archiveList.encodeJson() ?: "json convert error"
                    )
                    val json = bridgeResult.encodeJson() ?: "json convert error"

                    TapLogger.logi(TAG, "onArchiveListResult: result=$json")
                    callback.onResult(json)
                }

                override fun onRequestError(errorCode: Int, errorMessage: String) {
                    val bridgeResult = generateBridgeFailureResult(
                        buildErrorJson(errorCode, errorMessage)
                    )
                    val json = bridgeResult.encodeJson() ?: "json convert error"
                    TapLogger.loge(TAG, "getArchiveList onRequestError: result=$json")
                    callback.onResult(json)
                }
            })
            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getArchiveList error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }


    /**
     * Requires archiveUUID, archiveMetadata and archiveFilePath, checked in that order, while
     * archiveCoverPath stays optional, as in createArchive. The parsed values are passed to
     * TapTapCloudSave.updateArchive, and its outcome is reported through the callback.
     */
    private fun updateArchive(argsJson: String, callback: EngineBridgeCallback): String {
        return try {
            val json = JSONObject(argsJson)
            val archiveUUID = json.optString("archiveUUID", "")
            val archiveMetadataJson = json.optString("archiveMetadata", "")
            val archiveFilePath = json.optString("archiveFilePath", "")
            val archiveCoverPath = json.optString("archiveCoverPath", "").ifEmpty { null }

            if (archiveUUID.isBlank()) {
                return createErrorResponse("archiveUUID is required")
            }
            if (archiveMetadataJson.isBlank()) {
                return createErrorResponse("archiveMetadata is required")
            }
            if (archiveFilePath.isBlank()) {
                return createErrorResponse("archiveFilePath is required")
            }

            val archiveMetadata = if (archiveMetadataJson.isNotEmpty()) (archiveMetadataJson.toObject<ArchiveMetadata>()) else null
            if (archiveMetadata == null) {
                return createErrorResponse("Failed to parse archiveMetadata")
            }

            TapTapCloudSave.updateArchive(
                archiveUUID,
                archiveMetadata,
                archiveFilePath,
                archiveCoverPath,
                object : TapCloudSaveRequestCallback {
                    override fun onArchiveUpdated(archive: ArchiveData) {
                        val bridgeResult = generateBridgeSuccessResult(
                            archive.encodeJson() ?: "json convert error"
                        )
                        val json = bridgeResult.encodeJson() ?: "json convert error"
                        TapLogger.logi(TAG, "onArchiveUpdated: result=$json")
                        callback.onResult(json)
                    }

                    override fun onRequestError(errorCode: Int, errorMessage: String) {
                        val bridgeResult = generateBridgeFailureResult(
                            buildErrorJson(errorCode, errorMessage)
                        )
                        val json = bridgeResult.encodeJson() ?: "json convert error"
                        TapLogger.loge(TAG, "updateArchive onRequestError: result=$json")
                        callback.onResult(json)
                    }
                }
            )
            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "updateArchive error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // region 辅助方法

    /** 通用异常处理模板，减少重复的 try-catch 模式 */
    private fun safeExecute(methodName: String, block: () -> String): String {
        // Runs block and turns any exception into an error response, logging it under methodName.
        // The route handlers above keep their own try/catch blocks with the same effect.
        return try {
            block()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /** 使用 TapJson 反序列化，失败时记录日志并返回 null */
    private inline fun <reified T> String.toObject(): T? {
        return try {
            val json = TapJson.json
            // The reified T lets the serializer be looked up through TapJson's serializersModule,
            // so any contextual serializers registered there apply. Malformed JSON or missing
            // required fields raise an exception, which is logged under the tag "TapJson" and
            // turned into null.
            json.decodeFromString(json.serializersModule.serializer<T>(), this)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        }
    }

    /** 使用 TapJson 序列化，失败时记录日志并返回 null */
    private inline fun <reified T> T.encodeJson(): String? {
        return try {
            val json = TapJson.json
            // Any serialization exception is logged and becomes null, and callers then substitute
            // the text "json convert error".
            json.encodeToString(json.serializersModule.serializer<T>(), this)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        }
    }

    /** 构建错误 JSON */
    fun buildErrorJson(errorCode: Int, errorMessage: String): String {
        // Unlike the other helpers, this one is not private. It builds a two-key map and
        // serializes it with the kit's jsonString extension. Each onRequestError uses the result
        // as its failure payload.
        return mapOf(
            "errorCode" to errorCode,
            "errorMessage" to errorMessage
        ).jsonString()
    }

    /** 创建成功响应 */
    private fun createSuccessResponse(): String {
        // Returned only by unregisterCloudSaveCallback. The absence of "async" tells the engine
        // the call has already completed.
        return """{"success":true}"""
    }

    /** 创建异步响应 */
    private fun createAsyncResponse(): String {
        // Means only that the request was accepted. Success or failure of the operation itself
        // arrives later through the callback.
        return """{"success":true,"async":true}"""
    }

    /** 创建错误响应 */
    private fun createErrorResponse(message: String): String {
        // Backslashes, double quotes and control characters are escaped, so a message keeps the
        // JSON string intact; for example, a"b is emitted as "message":"a\"b".
        val escapedMessage = message.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace(Regex("[\\u0000-\\u001F]")) { "\\u%04x".format(it.value[0].code) }
        return """{"success":false,"message":"$escapedMessage"}"""
    }

    // endregion
}
