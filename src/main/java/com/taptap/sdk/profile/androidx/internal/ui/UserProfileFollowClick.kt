/*
 * Handles a tap on the unfollow control. It shows a confirmation dialog and then submits a click
 * event. The unfollow is not called here: a UserProfileUnfollowAction is handed to the dialog's
 * delegate.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.taptap.sdk.components.androidx.dialog.CommonDialogFragment
import com.taptap.sdk.kit.internal.utils.getDp
import com.taptap.sdk.profile.androidx.internal.viewmodel.UserProfileViewModel
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent

internal class UserProfileFollowClick(
    private val fragment: Fragment,
    private val state: UserProfileState,
    private val viewModel: UserProfileViewModel,
) : (View) -> Unit {
    override fun invoke(viewFriend: View) {
        // The dialog is built on the parent fragment manager, 300 dp wide and wrap-content tall.
        // The user id and page name are passed as extras.
        val dialog = CommonDialogFragment.Builder(fragment.parentFragmentManager)
            .setDelegate(UnfollowDelegate(UserProfileUnfollowAction(viewModel, state)))
            .putExtras("user_follow_dialog_user_id", state.sdkUserId)
            .putExtras("user_follow_dialog_page", "user_card")
            .setWidth(getDp(300).toInt())
            .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .build()

        dialog.show()

        // This event is submitted right after show() is called, whether or not the user then
        // confirms.
        DefaultTrackEvent.Builder("click")
            .page("user_card")
            .putCtx("has_follow_btn", "0")
            .putCtx("card_sdk_user_id", state.sdkUserId)
            .objectType("not_follow_btn")
            .build().submit()
    }
}
