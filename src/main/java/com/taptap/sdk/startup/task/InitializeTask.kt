/*
 * One startup step, run with the app context and SDK options.
 */
package com.taptap.sdk.startup.task

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions

interface InitializeTask {
    fun execute(context: Context, options: TapTapSdkOptions)
}
