/*
 * Starts the SDK. init checks the credentials, stores the logging, kit and language settings,
 * files each module's option JSON by its moduleName, marks the kit initialised, runs the module
 * init tasks found in the program and then reports the outcome to registered callbacks. Each init
 * call gets a fresh session number, and the last outcome is kept so that callbacks registered
 * later still hear it. Init tasks read the kit context and options set earlier in the same call,
 * so setup must come before runTasks.
 */
package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.initializer.api.SessionAwareTapInitCallback
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions as InitOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** The start of the SDK family: sets the kit state, runs the modules' init tasks, reports the outcome. */
object TapTapSdk {
    private const val TAG = "TapTapSdk"
    const val ERROR_INVALID_OPTIONS = 100

    /** The init tasks of all modules; those not in the program are skipped. */
    private val TASKS = listOf(
        "com.taptap.sdk.core.internal.event.TapEventInitializeTask",
        "com.taptap.sdk.login.LoginInitializeTask",
        "com.taptap.sdk.cloudsave.internal.TapCloudSaveInitTask",
        "com.taptap.sdk.leaderboard.LeaderboardInitializeTask",
    )

    private val callbacks = CopyOnWriteArrayList<SessionAwareTapInitCallback>()
    private val moduleOptions = ConcurrentHashMap<String, String>()
    /**
     * Session numbers start at the load time in milliseconds and rise by one per init call, so a
     * later call carries a larger number.
     */
    private val sessions = AtomicLong(System.currentTimeMillis())

    @Volatile
    private var outcome: ((SessionAwareTapInitCallback) -> Unit)? = null

    @JvmStatic
    fun init(context: Context, sdkOptions: TapTapSdkOptions, vararg options: String) {
        val session = sessions.incrementAndGet()
        ServiceManagerComponent
        // A failed check returns before any state changes, so the kit state and module options
        // from an earlier successful init stay in place.
        if (sdkOptions.clientId.isBlank() || sdkOptions.clientToken.isBlank()) {
            report(session, "clientId and clientToken are required")
            return
        }
        val language = sdkOptions.preferredLanguage.toLanguage()
        TapLogger.enabled = sdkOptions.enableLog
        TapTapKit.setup(context, InitOptions(sdkOptions.clientId, sdkOptions.clientToken, sdkOptions.region,
            sdkOptions.gameVersion, sdkOptions.enableLog, language, sdkOptions.preferredScreenOrientation))
        TapLocalizeUtil.setPreferredLanguage(language.language)
        moduleOptions.clear()
        // An option that is not JSON, or lacks a string moduleName, is logged and dropped; when
        // two options share a moduleName, the last one is kept.
        options.forEach { json ->
            runCatching { JSONObject(json).getString(TapTapEventOptions.MODULE_KEY) }
                .onSuccess { moduleOptions[it] = json }
                .onFailure { TapLogger.logw(TAG, "module option without ${TapTapEventOptions.MODULE_KEY}: $json") }
        }
        TapTapKit.markInitialized(true)
        runTasks(TASKS)
        report(session, null)
    }

    /** The option JSON that init was given for [module] (the value of its `moduleName`). */
    @JvmStatic
    fun getModuleOptions(module: String): String? = moduleOptions[module]

    @JvmStatic
    fun isInitialized(): Boolean = TapTapKit.isInitialized()

    /** Adds a callback for every init outcome; one added after an init hears that init's outcome at once. */
    @JvmStatic
    fun addInitCallback(callback: SessionAwareTapInitCallback) {
        callbacks.add(callback)
        outcome?.invoke(callback)
    }

    private fun report(session: Long, error: String?) {
        if (error != null) TapLogger.loge(TAG, "init failed: $error")
        val deliver: (SessionAwareTapInitCallback) -> Unit = { cb ->
            if (error == null) {
                cb.onInitSuccess()
                cb.onInitSuccess(session)
            } else {
                cb.onInitFail(ERROR_INVALID_OPTIONS, error)
                cb.onInitFail(ERROR_INVALID_OPTIONS, error, session)
            }
        }
        // The outcome is stored before delivery so that any callback added from now on is replayed
        // this outcome; a later init replaces it.
        outcome = deliver
        // A callback that throws is logged, and the remaining callbacks still receive the outcome.
        callbacks.forEach { cb -> runCatching { deliver(cb) }.onFailure { TapLogger.loge(TAG, "init callback", it) } }
    }

    /** Runs the present task classes, each after the task its `@Initialize(dependsOn)` names; a failure stops no other. */
    internal fun runTasks(names: List<String>) = orderedTasks(names).forEach { task ->
        try {
            // isAccessible allows non-public constructors to be called; a missing no-arg
            // constructor, a failed cast or a throwing execute lands in the catch and is only
            // logged.
            task.getDeclaredConstructor().apply { isAccessible = true }.newInstance().let { it as InitializeTask }
                .execute(TapTapKit.context, TapTapKit.sdkOptions)
        } catch (t: Throwable) {
            TapLogger.loge(TAG, "init task ${task.name} failed", t)
        }
    }

    private fun orderedTasks(names: List<String>): List<Class<*>> {
        val present = names.mapNotNull { runCatching { Class.forName(it) }.getOrNull() }
            .filter { InitializeTask::class.java.isAssignableFrom(it) }
        val byName = present.associateBy { it.name }
        val ordered = LinkedHashSet<Class<*>>()
        // Depth-first: a task's dependency, if it is present in the list, is placed first, and
        // path holds the chain being visited so a cycle stops instead of recursing. For A
        // depending on B, visit(A) visits B, adds B and then adds A, giving [B, A]. If B also
        // depends on A, the inner visit of A returns early and the order is still [B, A].
        fun visit(c: Class<*>, path: Set<Class<*>>) {
            if (c in ordered || c in path) return
            c.getAnnotation(Initialize::class.java)?.dependsOn?.let { byName[it] }?.let { visit(it, path + c) }
            ordered.add(c)
        }
        present.forEach { visit(it, emptySet()) }
        return ordered.toList()
    }
}
