/*
 * Reads the clicked row's model from the item view's adapter tag and, when it is a
 * RankState.Group, selects that group in the view model.
 */
package com.taptap.sdk.leaderboard.androidx.dialog

import android.view.View
import com.taptap.sdk.components.androidx.R
import com.taptap.sdk.components.androidx.adapter.core.DefaultViewHolder
import com.taptap.sdk.components.androidx.adapter.core.ViewModel
import com.taptap.sdk.leaderboard.androidx.data.RankState

/** Selects the clicked category of the filter dialog. */
internal class CategoryClickListener(
    private val fragment: AndroidxLeaderboardFilterDialogFragment,
    private val holder: DefaultViewHolder,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val group = (holder.itemView.getTag(R.id.adapter_item) as? ViewModel<*>)?.model as? RankState.Group ?: return
        // Matched by uniqueId rather than adapter position, so the index reflects the current rank
        // state; a group no longer present is ignored.
        val index = fragment.viewModel.rankState.value.groups.indexOfFirst { it.uniqueId == group.uniqueId }
        if (index >= 0) fragment.viewModel.onGroupSelected(index)
    }
}
