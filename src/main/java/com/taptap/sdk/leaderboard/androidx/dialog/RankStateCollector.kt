/*
 * Renders each RankState emission into the filter dialog's two lists: the left adapter gets one
 * row per computed group, the right one row per computed leaderboard. Each row's view holder looks
 * up its views once on creation and, on bind, reads its item from the view's adapter_item tag, so
 * recycled rows show their current item. Tapping a leaderboard row logs a click, updates the view
 * model and callback, then hides the dialog.
 */
package com.taptap.sdk.leaderboard.androidx.dialog

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible

import com.taptap.sdk.components.androidx.adapter.core.LayoutViewModel
import com.taptap.sdk.components.androidx.adapter.core.ViewModel
import com.taptap.sdk.components.androidx.adapter.diff.calculateDiff
import com.taptap.sdk.components.androidx.kdrawable.stateListDrawable
import com.taptap.sdk.leaderboard.androidx.R
import com.taptap.sdk.leaderboard.androidx.data.RankState
import com.taptap.sdk.leaderboard.event.DefaultTrackEvent
import com.taptap.sdk.profile.internal.extension.uiStyle

import kotlinx.coroutines.flow.FlowCollector

internal class RankStateCollector(
    private val fragment: AndroidxLeaderboardFilterDialogFragment,
) : FlowCollector<RankState> {

    /**
     * Every emission builds a fresh set of row models from the state, so selection changes reach
     * the lists only through new isSelected values in the next state.
     */
    override suspend fun emit(state: RankState) {
        fragment.leftCategoryAdapter.calculateDiff(
            state.computedGroups.map { group ->
                val layoutModel = LayoutViewModel<RankState.Group>(R.layout.item_filter_category_selected, null)
                layoutModel.model = group
                layoutModel.onCreateViewHolder {
                    val selectedIndicator = itemView.findViewById<View>(R.id.selectedIndicator) as View
                    val tvCategoryName = itemView.findViewById<View>(R.id.tvCategoryName) as TextView
                    itemView.setOnClickListener(CategoryClickListener(fragment, this))
                    itemView.background = stateListDrawable(
                        CategoryStateBlock(
                            fragment
                        )
                    )

                    onBindViewHolder {
                        // The group comes from the tag rather than the captured group, so a reused
                        // holder binds its current item; without a group model the row keeps its
                        // previous look.
                        val model = itemView.getTag(com.taptap.sdk.components.androidx.R.id.adapter_item) as? ViewModel<*>
                        val item = model?.model as RankState.Group? ?: return@onBindViewHolder
                        // isSelected drives the state-list background set above; the bold typeface
                        // and the indicator follow the same flag.
                        itemView.isSelected = item.isSelected
                        tvCategoryName.text = item.name
                        tvCategoryName.typeface =
                            if (item.isSelected) Typeface.create(
                                Typeface.DEFAULT,
                                Typeface.BOLD
                            ) else Typeface.create(
                                Typeface.DEFAULT,
                                Typeface.NORMAL
                            )
                        selectedIndicator.isVisible = item.isSelected
                    }
                }
                layoutModel.onExposure { }
                layoutModel
            }
        )

        // The right list is rebuilt the same way, with one row per leaderboard in
        // computedLeaderboards.
        fragment.rightItemsAdapter.calculateDiff(
            state.computedLeaderboards.map { leaderboardItem ->
                val layoutModel = LayoutViewModel<RankState.Group.Leaderboard>(R.layout.item_filter_leaderboard_selected, null)
                layoutModel.model = leaderboardItem
                layoutModel.onCreateViewHolder {
                    val radioButton = itemView.findViewById<View>(R.id.radioButton) as ImageView
                    val tvOptionName = itemView.findViewById<View>(R.id.tvOptionName) as TextView

                    // The leaderboard is read from the tag at click time; if there is none, the
                    // click does nothing.
                    itemView.setOnClickListener { _ ->
                        val model = itemView.getTag(com.taptap.sdk.components.androidx.R.id.adapter_item) as? ViewModel<*>
                        val leaderboard = model?.model as RankState.Group.Leaderboard?
                            ?: return@setOnClickListener
                        // The event's first-class name is the group currently selected in the view
                        // model, or an empty name when none is.
                        val firstClassName = fragment.viewModel.rankState.value.curSelectedGroup?.name ?: ""
                        DefaultTrackEvent.Builder("click")
                            .objectType("leader_board_switch")
                            .page("user_card")
                            .putCtx("card_sdk_user_id", fragment.filterArguments.sdkUserId)
                            .putCtx("ui_style_type", uiStyle)
                            .putExtras("leader_board_first_class_name", firstClassName)
                            .putExtras("leader_board_second_class_name", leaderboard.name)
                            .build().submit()

                        // The view model is updated before the optional callback, which receives
                        // id, name, rank and rankDisplay and is skipped when leaderboardCallback
                        // is null.
                        fragment.viewModel.onLeaderboardSelected(leaderboard.id)
                        fragment.leaderboardCallback?.onLeaderboardChange(
                            leaderboard.id,
                            leaderboard.name,
                            leaderboard.rank,
                            leaderboard.rankDisplay
                        )
                        // The dialog hides after every handled click, even when the leaderboard
                        // was already selected.
                        fragment.hide()
                    }

                    onBindViewHolder {
                        val model = itemView.getTag(com.taptap.sdk.components.androidx.R.id.adapter_item) as? ViewModel<*>
                        val item =
                            model?.model as RankState.Group.Leaderboard? ?: return@onBindViewHolder
                        tvOptionName.text = item.name
                        tvOptionName.typeface =
                            if (item.isSelected) Typeface.create(
                                Typeface.DEFAULT,
                                Typeface.BOLD
                            ) else Typeface.create(
                                Typeface.DEFAULT,
                                Typeface.NORMAL
                            )
                        radioButton.isVisible = item.isSelected
                    }
                }
                layoutModel.onExposure { }
                layoutModel
            }
        )

        // 如果高度还没设置过且不是固定高度，说明数据刚加载完成，立即修复高度
        if (AndroidxLeaderboardFilterDialogFragment.cachedRecyclerViewHeight == 0 && !fragment.isHeightFixed) {
            // Runs only after both adapters have their new lists; cachedRecyclerViewHeight is read
            // through the class, so its value is shared by all dialog instances.
            fragment.fixViewHeightAfterDataLoaded()
        }
    }
}
