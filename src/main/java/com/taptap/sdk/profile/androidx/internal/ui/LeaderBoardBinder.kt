/*
 * Binds a leaderboard row in a list adapter: when invoked with a view holder, it reads the row's
 * model from the holder's item tag.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.widget.TextView
import com.taptap.sdk.components.androidx.R
import com.taptap.sdk.components.androidx.adapter.core.DefaultViewHolder
import com.taptap.sdk.components.androidx.adapter.core.ViewModel

/**
 * It writes the leaderboard name into one text view, and writes the rank text and color, both
 * computed by the shared UserProfileState, into the other.
 */
internal class LeaderBoardBinder(
    private val rankNameText: TextView,
    private val rankText: TextView,
    private val state: UserProfileState,
) : (@ParameterName(name = "holder") DefaultViewHolder, @ParameterName(name = "items") List<Any?>) -> Unit {
    override fun invoke(holder: DefaultViewHolder, items: List<Any?>) {
        // A missing tag, or a model of another type, returns before any view changes; the items
        // payload list is ignored.
        val data =
            (holder.itemView.getTag(R.id.adapter_item) as? ViewModel<*>)?.model as? UserProfileState.LeaderBoard
                ?: return
        rankNameText.text = data.leaderboardName
        rankText.text = state.getRankText(data)
        val context = rankText.context
        // The context comes from the rank view itself, so the color resolves against that view's
        // resources.
        rankText.setTextColor(state.getRankTextColor(context, data))
    }
}
