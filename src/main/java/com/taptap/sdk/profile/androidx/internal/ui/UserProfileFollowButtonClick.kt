/*
 * Click handler for the follow row. When the model says not following, it calls follow on the view
 * model with the card's user id and stops. Otherwise it opens a confirm dialog whose delegate is
 * given the view model and state for unfollowing.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.taptap.sdk.components.androidx.dialog.CommonDialogFragment
import com.taptap.sdk.kit.internal.utils.getDp
import com.taptap.sdk.profile.androidx.internal.viewmodel.UserProfileViewModel

/** Follows the user, or, when already followed, asks before unfollowing. */
internal class UserProfileFollowButtonClick(
    private val it: UserProfileState.FollowButton,
    private val state: UserProfileState,
    private val fragment: Fragment,
    private val viewModel: UserProfileViewModel,
) : (View) -> Unit {
    override fun invoke(view: View) {
        if (!it.following) {
            viewModel.follow(state.sdkUserId)
            return
        }
        // The dialog goes on the parent fragment manager, 300 dp wide, carrying the user id and
        // the page "user_card".
        CommonDialogFragment.Builder(fragment.parentFragmentManager)
            .setDelegate(UnfollowDelegate(UserProfileFollowButtonUnfollow(viewModel, state)))
            .putExtras(UnfollowDelegate.USER_FOLLOW_DIALOG_USER_ID, state.sdkUserId)
            .putExtras(UnfollowDelegate.USER_FOLLOW_DIALOG_PAGE, "user_card")
            .setWidth(getDp(300).toInt())
            .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .build()
            .show()
    }
}
