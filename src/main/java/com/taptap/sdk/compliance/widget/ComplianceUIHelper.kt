/*
 * Shows the compliance dialogs. One loading spinner is kept so it can be dismissed later. The
 * limit tip cannot be cancelled, and its buttons run the given exit and switch actions.
 */
package com.taptap.sdk.compliance.widget

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog

object ComplianceUIHelper {
    private var loading: Dialog? = null

    @Suppress("DEPRECATION")
    fun showLoading(activity: Activity) {
        // Dismissing first makes a repeat call replace the spinner instead of stacking a second
        // one.
        dismissLoading()
        // The spinner is indeterminate and cannot be cancelled with back.
        loading = ProgressDialog.show(activity, null, "加载中…", true, false)
    }

    fun dismissLoading() {
        loading?.dismiss()
        loading = null
    }

    /** Tells the user why play is blocked; the switch-account button shows only when [onSwitch] is given. */
    fun showLimitTip(activity: Activity, title: String, description: String, onExit: () -> Unit, onSwitch: (() -> Unit)?): Dialog {
        val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(description)
            .setCancelable(false).setPositiveButton("退出游戏") { _, _ -> onExit() }
        if (onSwitch != null) builder.setNegativeButton("切换账号") { _, _ -> onSwitch() }
        // Pressing either button closes the dialog before its action runs.
        return builder.show()
    }
}
