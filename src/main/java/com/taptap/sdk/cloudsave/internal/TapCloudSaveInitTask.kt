/*
 * Startup task that loads the native cloud save library and, if that works, initializes it with a
 * JSON config built from the SDK options, the kit context and the current login token. execute
 * stores the options first, because the config builder and the log setup both read them later. A
 * failed library load or a negative initialize result is reported through
 * TapCloudSaveInternal.notifyResult with code 300002. Only a failed load stops execute before
 * TapCloudSaveInternal.onInit.
 */
package com.taptap.sdk.cloudsave.internal

import android.content.Context
import com.taptap.sdk.cloudsave.internal.track.CloudSaveTracker
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask
import java.io.File

@Initialize(dependsOn = "com.taptap.sdk.login.LoginInitializeTask")
internal class TapCloudSaveInitTask : InitializeTask {

    /**
     * Resolved on first access. If the service manager returns null, this stays null and the
     * sdk_token fields are written as JSON null.
     */
    private val loginServiceHolder by lazy { ServiceManager.getService(LoginService::class.java) as LoginService? }

    private var sdkOptions: TapTapSdkOptions? = null

    /**
     * Set only after System.loadLibrary returns; execute checks it before calling any external
     * function.
     */
    private var nativeLibraryLoaded = false

    /**
     * 构建安全的 JSON 配置
     */
    private fun buildSafeJsonConfig(): String {
        val tapKit = TapTapKit
        val dataDir = File(tapKit.context.cacheDir, "cloudsave").absolutePath
            .replace("\\", "/")

        // 获取 token 信息
        val accessToken = getLoginService()?.getCurrentTapAccount()?.sdkToken
        // Both stay null when there is no current account or token, and the sdk_token block then
        // writes a bare null instead of a quoted string.
        val kid = accessToken?.kid
        val key = accessToken?.macKey
        
        val region: Int = if (tapKit.isRND) 2 else 0
        // 1 only when options are set and logging is enabled; a null sdkOptions gives 0.
        val logToConsole: Int = if (sdkOptions?.getEnableLog() == true) 1 else 0

        return """
        {
            "region": $region,
            "log_to_console": $logToConsole,
            "log_level": 3,
            "data_dir": "${escapeJsonString(dataDir)}",
            "client_id": "${escapeJsonString(tapKit.sdkOptions.clientId)}",
            "client_token": "${escapeJsonString(tapKit.sdkOptions.clientToken)}",
            "ua": "${escapeJsonString(PlatformXUA.getTrackUA())}",
            "lang": "${escapeJsonString(tapKit.sdkOptions.preferredLanguage.language)}",
            "platform": "Android",
            "device_id": "${TapIdentifierUtil.getDeviceId(tapKit.context)}",
            "sdk_artifact": "Android",
            "sdk_module_ver": "${escapeJsonString("4.11.0")}",
            "sdk_token": {
                "kid": ${if (kid != null) "\"${escapeJsonString(kid)}\"" else "null"},
                "key": ${if (key != null) "\"${escapeJsonString(key)}\"" else "null"}
            }
        }
        """.trimIndent()
    }

    /**
     * JSON 字符串转义工具方法
     * 用于安全地处理 JSON 字符串中的特殊字符
     */
    private fun escapeJsonString(str: String): String {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again; a newline becomes backslash plus n rather than two backslashes plus
        // n.
        return str
            .replace("\\", "\\\\")   // 反斜杠
            .replace("\"", "\\\"")   // 双引号
            .replace("\n", "\\n")    // 换行
            .replace("\r", "\\r")    // 回车
            .replace("\t", "\\t")    // 制表符
            .replace("\b", "\\b")    // 退格
            .replace("\u000C", "\\f") // 换页
    }

    private fun initCloudSave() {
        val jsonConfig = buildSafeJsonConfig()
        val enableConsole = if (sdkOptions?.getEnableLog() == true) 1 else 0
        TapCloudSaveRemote.setLogLevel(3, enableConsole)
        val result = TapCloudSaveRemote.initialize(jsonConfig)
        // A negative result is reported as a failure, but execute still calls onInit afterwards.
        if (result < 0) {
            TapCloudSaveInternal.notifyResult(300002)
        }
        logInfo("cloud save init result: $result")
    }

    private fun loadNativeLibrary() {
        // Catches Throwable because a missing library raises an Error. Startup logs it and
        // skips native initialization.
        try {
            System.loadLibrary("cloudsave_sdk")
            nativeLibraryLoaded = true
        } catch (e: Throwable) {
            logError("loadNativeLibrary error", e)
        }
    }

    /**
     * The options are stored before the library loads and the config is built, and onInit runs
     * only after initialize has been attempted.
     */
    override fun execute(context: Context, options: TapTapSdkOptions) {
        sdkOptions = options
        CloudSaveTracker.trackInit()
        loadNativeLibrary()
        if (!nativeLibraryLoaded) {
            TapCloudSaveInternal.notifyResult(300002)
            return
        }
        initCloudSave()
        TapCloudSaveInternal.onInit()
    }

    private fun getLoginService(): LoginService? {
        return loginServiceHolder
    }
}
