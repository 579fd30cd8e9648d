/*
 * Handles a tap on the invite button. It submits a user card click event, asks the view model to
 * invite the shown user to a game, and hides the dialog if the fragment implements
 * IUserProfileDialogFragment.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.view.View
import androidx.fragment.app.Fragment
import com.taptap.sdk.profile.androidx.internal.viewmodel.UserProfileViewModel
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent
import com.taptap.sdk.profile.internal.ui.IUserProfileDialogFragment

internal class UserProfileInviteClick(
    private val state: UserProfileState,
    private val viewModel: UserProfileViewModel,
    private val fragment: Fragment,
) : (View) -> Unit {
    override fun invoke(view: View) {
        DefaultTrackEvent.Builder("click")
            .page("user_card")
            .putCtx("has_follow_btn", "0")
            .putCtx("card_sdk_user_id", state.sdkUserId)
            .objectType("invite_game_online_btn")
            .build().submit()
        viewModel.inviteGame(state.sdkUserId)
        (fragment as? IUserProfileDialogFragment)?.hide()
    }
}
