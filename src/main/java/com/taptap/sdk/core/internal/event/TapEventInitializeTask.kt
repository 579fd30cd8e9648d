/*
 * Run by TapTapSdk.runTasks after init has filed this call's module options, so the lookup sees
 * the JSON passed under moduleName "TapTapEvent"; without one, tracking starts with the Builder
 * defaults.
 */
package com.taptap.sdk.core.internal.event

import android.content.Context
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.TapTapEventOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.task.InitializeTask

/** Starts event tracking with the event options TapTapSdk.init was given (defaults when none). */
internal class TapEventInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        val json = TapTapSdk.getModuleOptions(TapTapEventOptions.MODULE_NAME)
        TapTapEvent.start(json?.let { TapTapEventOptions.fromJson(it) } ?: TapTapEventOptions.builder().build())
    }
}
