/*
 * Runs the filter dialog. newInstance packs the arguments into the Bundle as JSON. onViewCreated
 * binds both lists and starts collecting the view model's rank state, which RankStateCollector
 * renders, and its load state, which drives the empty tips; it then asks for the user's groups.
 * The lists' measured height is kept in a companion field shared by all instances, so each later
 * dialog opens at that height. show and hide manage the fragment under a fixed tag.
 */
package com.taptap.sdk.leaderboard.androidx.dialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.components.androidx.adapter.core.ListAdapter
import com.taptap.sdk.components.androidx.adapter.core.into
import com.taptap.sdk.kit.internal.callback.LeaderboardCallback
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.leaderboard.androidx.R
import com.taptap.sdk.leaderboard.androidx.components.EmptyTipsView
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderboardViewModel
import com.taptap.sdk.leaderboard.data.model.LeaderboardFilterArguments
import com.taptap.sdk.leaderboard.ui.UiState
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

/**
 * The profile card's leaderboard switch: the user's leaderboard groups on the left, the selected
 * group's leaderboards on the right; picking one tells [leaderboardCallback] and closes.
 */
internal class AndroidxLeaderboardFilterDialogFragment : AbstractDialogFragment() {
    companion object {
        private const val TAG = "com_taptap_sdk_leaderboard_androidx_filter_dialog"
        private const val EXTRA_ARGUMENTS = "extra_com_taptap_sdk_leaderboard_androidx_filter"

        /** Height of the lists once measured with data, kept so later dialogs open at that height. */
        var cachedRecyclerViewHeight: Int = 0

        fun newInstance(
            arguments: LeaderboardFilterArguments,
            callback: LeaderboardCallback,
        ): AndroidxLeaderboardFilterDialogFragment = AndroidxLeaderboardFilterDialogFragment().apply {
            // JSON in the arguments Bundle survives fragment recreation. leaderboardCallback is a
            // plain field, so it is null in a recreated fragment.
            this.arguments = Bundle().apply { putString(EXTRA_ARGUMENTS, TapJson.json.encodeToString(arguments)) }
            leaderboardCallback = callback
        }
    }

    val leftCategoryAdapter = ListAdapter()
    val rightItemsAdapter = ListAdapter()
    var leaderboardCallback: LeaderboardCallback? = null
    var isHeightFixed = false
        private set

    val filterArguments: LeaderboardFilterArguments by lazy {
        // Decoded on first use; requireArguments throws if no arguments were set, as newInstance
        // does.
        TapJson.json.decodeFromString(requireArguments().getString(EXTRA_ARGUMENTS).orEmpty())
    }

    val viewModel: LeaderboardViewModel by lazy {
        ViewModelProvider(this, ViewModelFactoryProvider())[LeaderboardViewModel::class.java]
    }

    private var lists: View? = null

    override fun getAction(): String = "leader_board_switch_dialog"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_fragment_leaderboard_filter, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lists = view.findViewById(R.id.filter_lists)
        leftCategoryAdapter.into(view.findViewById<RecyclerView>(R.id.rv_categories)!!)
        rightItemsAdapter.into(view.findViewById<RecyclerView>(R.id.rv_leaderboards)!!)
        // Applies a height cached by an earlier dialog, e.g. 480 px, before any data loads; 0
        // means none has been measured yet.
        if (cachedRecyclerViewHeight > 0) setListsHeight(cachedRecyclerViewHeight)
        val emptyTips = view.findViewById<EmptyTipsView>(R.id.empty_tips)!!
        // Both collectors run in the view lifecycle scope, so they stop when the view is destroyed
        // and start again with each new view.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.rankState.collect(RankStateCollector(this@AndroidxLeaderboardFilterDialogFragment)) }
        viewLifecycleOwner.lifecycleScope.launch {
            // Tips show on Error, or on Success with no groups, and the default state otherwise.
            // rankState is read here, not collected; that works because loadRankState sets it
            // before marking Success.
            viewModel.rankLoadState.collect { state ->
                val empty = state is UiState.Error || (state is UiState.Success && viewModel.rankState.value.groups.isEmpty())
                emptyTips.setState(
                    if (empty) {
                        EmptyTipsView.State.Empty(
                            R.drawable.leaderboard_ic_empty,
                            getString(R.string.leaderboard_empty_title),
                            getString(R.string.leaderboard_empty_description),
                            1,
                        )
                    } else {
                        EmptyTipsView.State.Default(1)
                    },
                )
            }
        }
        // Started after the collectors, and again each time a view is created.
        viewModel.loadRankState(filterArguments.sdkUserId, filterArguments.leaderboardId)
    }

    override fun onStart() {
        super.onStart()
        // Sets the window width to toPx(300f) and lets height follow content. The dialog window
        // only exists once the dialog is created, so this waits for onStart.
        dialog?.window?.setLayout(toPx(300f), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /** Keeps the lists at their first loaded height, so switching categories doesn't resize the dialog. */
    fun fixViewHeightAfterDataLoaded() {
        val view = lists ?: return
        // Posted so the height is read after layout; a zero height, as before layout, is ignored
        // and nothing is cached.
        view.post {
            if (view.height > 0) {
                cachedRecyclerViewHeight = view.height
                setListsHeight(view.height)
            }
        }
    }

    private fun setListsHeight(height: Int) {
        val view = lists ?: return
        view.layoutParams = view.layoutParams.apply { this.height = height }
        isHeightFixed = true
    }

    override fun show(activity: Activity) {
        val manager = (activity as? FragmentActivity)?.supportFragmentManager ?: return
        // Skips when the manager has saved state, since show would then throw, or when a dialog
        // with this tag is already added.
        if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
        show(manager, TAG)
    }

    override fun hide() {
        super.hide()
        dismissAllowingStateLoss()
    }
}
