/*
 * Lets callers show the dialog in an ActivityTarget and hide it.
 */
package com.taptap.sdk.profile.internal.ui

internal interface IUserProfileDialogFragment {
    fun show(target: ActivityTarget)
    fun hide()
}
