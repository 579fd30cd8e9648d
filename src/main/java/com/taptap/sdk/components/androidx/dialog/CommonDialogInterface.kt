/*
 * Show, hide and dismiss contract for dialog-like components.
 */
package com.taptap.sdk.components.androidx.dialog

interface CommonDialogInterface {
    fun show()
    fun hide()
    fun dismiss()
}
