/*
 * Handles a tap on a user card's leaderboard button: it submits a "click" tracking event
 * describing the card, then finds the tapped row's leaderboard from the holder tag and asks the
 * view model to open the leaderboard filter.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.view.View
import androidx.fragment.app.Fragment
import com.taptap.sdk.components.androidx.R
import com.taptap.sdk.components.androidx.adapter.core.DefaultViewHolder
import com.taptap.sdk.components.androidx.adapter.core.ViewModel
import com.taptap.sdk.profile.androidx.internal.viewmodel.UserProfileViewModel
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent

internal class LeaderBoardClick(
    private val state: UserProfileState,
    private val holder: DefaultViewHolder,
    private val viewModel: UserProfileViewModel,
    private val fragment: Fragment,
) : (@ParameterName(name = "it") View) -> Unit {
    override fun invoke(it: View) {
        // The event goes out before the model lookup, so a tap is tracked even when the row
        // carries no LeaderBoard model and nothing opens.
        DefaultTrackEvent
            .Builder("click")
            .page("user_card")
            .putCtx("has_follow_btn", state.hasFollowBtn(state.isFollowing))
            .putCtx("card_sdk_user_id", state.sdkUserId)
            .objectType("user_card_leader_board_button")
            .build()
            .submit()
        val data =
            (holder.itemView.getTag(R.id.adapter_item) as? ViewModel<*>)?.model as? UserProfileState.LeaderBoard
                ?: return
        // Both ids come from the row's model rather than from state, so each row opens its own
        // board; the listener is bound to the same view model.
        viewModel.openLeaderboardFilter(
            fragment, data.leaderboardId, data.sdkUserId, LeaderBoardFilterListener(viewModel)
        )
    }
}
