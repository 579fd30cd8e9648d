/*
 * Backs the unfollow confirmation dialog. It inflates the dialog layout and, on bind, submits a
 * "view" tracking event. It then wires the confirm and cancel buttons so each one submits its own
 * click event, runs the matching caller callback, and dismisses the dialog. All three events read
 * the page and the followed user id from the bind arguments under the companion keys, falling back
 * to empty strings.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.taptap.sdk.components.androidx.dialog.AbstractDelegate
import com.taptap.sdk.components.androidx.dialog.CommonDialog
import com.taptap.sdk.profile.androidx.R
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent

class UnfollowDelegate(
    val onConfirmClick: () -> Unit = {},
    val onCancelClick: () -> Unit = {}
) : AbstractDelegate() {

    override fun onCreateView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.user_profile_unfollow_dialog, null)
    }

    // No views are looked up here; onBindHolder finds the buttons by id when the dialog is bound.
    override fun onCreateViewHolder(holder: CommonDialog.ViewHolder) {}

    private fun exposeEvent(bundle: Bundle) {
        DefaultTrackEvent.Builder("view")
            .page(bundle.getString(USER_FOLLOW_DIALOG_PAGE, ""))
            .objectType("not_follow_dialog")
            .putExtras("follow_sdk_user_id", bundle.getString(USER_FOLLOW_DIALOG_USER_ID, ""))
            .build()
            .submit()
    }

    private fun unfollowDialogCancelBtnClickEvent(bundle: Bundle) {
        DefaultTrackEvent.Builder("click")
            .page(bundle.getString(USER_FOLLOW_DIALOG_PAGE, ""))
            .objectType("not_follow_dialog_cancel")
            .putExtras("follow_sdk_user_id", bundle.getString(USER_FOLLOW_DIALOG_USER_ID, ""))
            .build()
            .submit()
    }

    private fun unfollowDialogConfirmBtnClickEvent(bundle: Bundle) {
        DefaultTrackEvent.Builder("click")
            .page(bundle.getString(USER_FOLLOW_DIALOG_PAGE, ""))
            .objectType("not_follow_dialog_confirm")
            .putExtras("follow_sdk_user_id", bundle.getString(USER_FOLLOW_DIALOG_USER_ID, ""))
            .build()
            .submit()
    }

    // The view event is submitted each time the holder is bound, before either button can be
    // clicked.
    override fun onBindHolder(dialog: CommonDialog, holder: CommonDialog.ViewHolder, args: Bundle) {
        exposeEvent(args)
        holder.getView<View>(R.id.btn_confirm).setOnClickListener {
            unfollowDialogConfirmBtnClickEvent(args)
            onConfirmClick()
            // The click is tracked before the callback runs, and the dialog is dismissed only
            // after the callback returns.
            dialog.dismiss()
        }
        holder.getView<View>(R.id.btn_cancel).setOnClickListener {
            unfollowDialogCancelBtnClickEvent(args)
            onCancelClick()
            dialog.dismiss()
        }
    }

    override fun onViewDestroyed() {}

    // Callers put the page name and the user id into the bind Bundle under these keys; if a key is
    // missing, the tracked value is an empty string.
    companion object {
        const val USER_FOLLOW_DIALOG_PAGE = "user_follow_dialog_page"
        const val USER_FOLLOW_DIALOG_USER_ID = "user_follow_dialog_user_id"
    }
}
