/*
 * Shows an icon, a title and a description when given an Empty state, and hides itself for
 * Default. Callers change state only through setState, which writes an observable property whose
 * observer calls updateUI. The initial Default(0) value does not fire the observer. Until the
 * first setState, visibility therefore comes from the inflated layout. The orientation value 0 or
 * 1 picks the icon and text sizes. Any other value leaves whatever sizes an earlier state applied.
 */
package com.taptap.sdk.leaderboard.androidx.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.taptap.sdk.kit.internal.utils.getDip
import com.taptap.sdk.leaderboard.androidx.databinding.LeaderboardViewEmptyTipsBinding

import kotlin.properties.Delegates

class EmptyTipsView @JvmOverloads constructor(
    context: Context,
    set: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, set, defStyle) {

    /**
     * Default only hides the view; its screenOrientation is never read by updateUI.
     */
    sealed class State {
        data class Default(val screenOrientation: Int) : State()
        data class Empty(
            val iconRes: Int,
            val title: String,
            val description: String,
            val screenOrientation: Int
        ) : State()
    }

    /**
     * attachToRoot is true, so the inflated layout becomes a child of this FrameLayout.
     */
    private val binding =
        LeaderboardViewEmptyTipsBinding.inflate(LayoutInflater.from(context), this, true)

    // Every state change refreshes the view.
    private var curState: State by Delegates.observable(State.Default(0)) { _, _, newState ->
        updateUI(newState)
    }

    fun setState(state: State) {
        curState = state
    }

    private fun updateUI(state: State) {
        when (state) {
            is State.Default -> {
                visibility = View.GONE
            }
            is State.Empty   -> {
                visibility = View.VISIBLE
                binding.ivEmptyIcon.setImageResource(state.iconRes)
                binding.tvEmptyTitle.text = state.title
                binding.tvEmptyDescription.text = state.description

                // Orientation 0 uses the large layout, 1 the compact one.
                when (state.screenOrientation) {
                    // Icon sizes go through getDip, while textSize values are taken as sp. Nothing
                    // resets these sizes, so they persist into later states.
                    0 -> {
                        val ivEmptyIcon = binding.ivEmptyIcon
                        val layoutParams = ivEmptyIcon.layoutParams as ViewGroup.LayoutParams
                        layoutParams.width = 200.getDip()
                        layoutParams.height = 160.getDip()
                        ivEmptyIcon.layoutParams = layoutParams

                        binding.tvEmptyTitle.textSize = 16f
                        binding.tvEmptyDescription.textSize = 14f
                    }
                    // For example, Empty with orientation 1 gives a 140 by 112 dip icon, 14sp
                    // title and 10sp description.
                    1 -> {
                        val ivEmptyIcon = binding.ivEmptyIcon
                        val layoutParams = ivEmptyIcon.layoutParams as ViewGroup.LayoutParams
                        layoutParams.width = 140.getDip()
                        layoutParams.height = 112.getDip()
                        ivEmptyIcon.layoutParams = layoutParams

                        binding.tvEmptyTitle.textSize = 14f
                        binding.tvEmptyDescription.textSize = 10f
                    }
                }
            }
        }
    }
}
