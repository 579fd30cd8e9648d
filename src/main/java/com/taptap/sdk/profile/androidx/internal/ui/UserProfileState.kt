package com.taptap.sdk.profile.androidx.internal.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.taptap.sdk.components.androidx.adapter.core.LayoutViewModel
import com.taptap.sdk.components.androidx.adapter.core.SameModel
import com.taptap.sdk.components.androidx.adapter.core.ViewModel
import com.taptap.sdk.components.androidx.kdrawable.shapeDrawable
import com.taptap.sdk.components.androidx.widgets.RoundedImageView
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.profile.androidx.R
import com.taptap.sdk.profile.androidx.internal.viewmodel.UserProfileViewModel

/** What the profile card shows; calculateItems turns it into the card's rows. */
internal data class UserProfileState(
    val playerSelf: Boolean,
    val name: String,
    val avatar: String?,
    val bgColor: String,
    val bgImage: String?,
    val playDays: String?,
    val shownAchievementNumber: Int,
    val totalAchievementNumber: Int,
    val retail: Boolean,
    val rankName: String,
    val rankDescriptionName: String,
    val rankLevel: Int?,
    val rankLevelName: String?,
    val friends: Boolean,
    val fans: Boolean,
    val sdkUserId: String,
    val isDeleted: Boolean,
    val isDeactivated: Boolean,
) {
    val isFollowing: Boolean get() = friends
    val backgroundAveColor: String get() = bgColor

    private val isActive: Boolean get() = !isDeleted && !isDeactivated

    fun hasFollowBtn(isFollowing: Boolean): String = if (isFollowing) "0" else "1"

    fun getRankText(data: LeaderBoard): CharSequence = when {
        !data.rankDisplay.isNullOrEmpty() -> data.rankDisplay
        data.rank != null -> data.rank.toString()
        else -> TapTapKit.context.getString(R.string.profile_rank_none)
    }

    fun getRankTextColor(context: Context, data: LeaderBoard): Int = ContextCompat.getColor(
        context,
        if (data.rank != null || !data.rankDisplay.isNullOrEmpty()) R.color.profile_blue else R.color.profile_text_secondary,
    )

    fun getFollowButtonBackground(model: FollowButton, context: Context): Drawable = shapeDrawable(
        when {
            !model.following -> FollowBackgroundSolid(context)
            model.followedBy -> FollowBackgroundOutlineAlt(context)
            else -> FollowBackgroundOutline(context)
        },
    )

    fun getFollowButtonTextColor(model: FollowButton, context: Context): Int =
        ContextCompat.getColor(context, if (model.following) R.color.profile_text_primary else R.color.profile_text_on_blue)

    fun getFollowBtnText(model: FollowButton): CharSequence = TapTapKit.context.getString(
        when {
            model.following && model.followedBy -> R.string.profile_mutual
            model.following -> R.string.profile_following
            model.followedBy -> R.string.profile_follow_back
            else -> R.string.profile_follow
        },
    )

    fun getUsernameText(model: Header): CharSequence = when {
        model.isDeleted -> TapTapKit.context.getString(R.string.profile_user_deleted)
        model.isDeactivated -> TapTapKit.context.getString(R.string.profile_user_deactivated)
        else -> model.name
    }

    /**
     * Header always; the follow button for another active user not yet followed, the actions once
     * followed; duration, achievements and the leaderboard rank when the profile has them.
     */
    fun calculateItems(fragment: Fragment, viewModel: UserProfileViewModel, screenOrientation: Int): List<ViewModel<*>> {
        val items = mutableListOf<ViewModel<*>>()
        val state = this
        items += row(R.layout.item_user_profile_header, Header(bgImage, avatar, name, isDeleted, isDeactivated)) {
            onBindViewHolder(
                UserProfileHeaderBinder(
                    state,
                    itemView.findViewById<View>(R.id.item_user_profile_header_background) as RoundedImageView,
                    fragment,
                    itemView.findViewById<View>(R.id.item_user_profile_header_avatar) as ImageView,
                    itemView.findViewById<View>(R.id.item_user_profile_header_name) as TextView,
                ),
            )
        }
        if (!playerSelf && isActive && !friends) {
            items += row(R.layout.item_user_profile_follow_button, FollowButton(friends, fans)) {
                onBindViewHolder(
                    UserProfileFollowButtonBinder(
                        itemView.findViewById<View>(R.id.item_user_profile_follow_button) as TextView,
                        state,
                        fragment,
                        viewModel,
                    ),
                )
            }
        }
        if (!playDays.isNullOrEmpty()) {
            val label = fragment.getString(R.string.profile_game_duration)
            items += row(R.layout.item_user_profile_game_duration, GameDuration(label, playDays), UserProfileDurationBinder())
                .apply { onExposure(UserProfileDurationExposure()) }
        }
        if (totalAchievementNumber > 0) {
            val label = fragment.getString(R.string.profile_achievement)
            val model = Achievement(label, retail, shownAchievementNumber, totalAchievementNumber)
            items += row(R.layout.item_user_profile_achievement, model, UserProfileAchievementBinder())
                .apply { onExposure(UserProfileAchievementExposure()) }
        }
        if (rankDescriptionName.isNotEmpty()) {
            val model = LeaderBoard(rankName, rankDescriptionName, sdkUserId, rankLevel, rankLevelName)
            items += row(R.layout.item_user_profile_leaderboard, model) {
                onBindViewHolder(
                    LeaderBoardBinder(
                        itemView.findViewById<View>(R.id.item_user_profile_leaderboard_name) as TextView,
                        itemView.findViewById<View>(R.id.item_user_profile_leaderboard_rank) as TextView,
                        state,
                    ),
                )
                itemView.setOnClickListener(LeaderBoardClick(state, this, viewModel, fragment))
            }
        }
        if (!playerSelf && isActive && friends) {
            items += row(R.layout.item_user_profile_actions, Actions(sdkUserId), UserProfileActionsBinder(fragment, state, viewModel))
                .apply { onExposure(UserProfileActionsExposure()) }
        }
        return items
    }

    private fun <M : SameModel> row(
        layoutRes: Int,
        model: M,
        create: com.taptap.sdk.components.androidx.adapter.core.DefaultViewHolder.() -> Unit,
    ): LayoutViewModel<M> = LayoutViewModel<M>(layoutRes, null).also {
        it.model = model
        it.onCreateViewHolder(create)
    }

    data class Header(
        val backgroundUrl: String?,
        val avatarUrl: String?,
        val name: String,
        val isDeleted: Boolean,
        val isDeactivated: Boolean,
    ) : SameModel {
        override var uniqueId: String = "header"
    }

    data class FollowButton(val following: Boolean, val followedBy: Boolean) : SameModel {
        override var uniqueId: String = "follow_button"
    }

    data class GameDuration(val label: CharSequence, val value: CharSequence) : SameModel {
        override var uniqueId: String = "game_duration"
    }

    data class Achievement(
        val label: CharSequence,
        val hasPlatinum: Boolean,
        val achievementCompletedCount: Int,
        val achievementTotalCount: Int,
    ) : SameModel {
        override var uniqueId: String = "achievement"
    }

    data class LeaderBoard(
        val leaderboardName: CharSequence,
        val leaderboardId: String,
        val sdkUserId: String,
        val rank: Int?,
        val rankDisplay: String?,
    ) : SameModel {
        override var uniqueId: String = "leaderboard"
    }

    data class Actions(val sdkUserId: String) : SameModel {
        override var uniqueId: String = "actions"
    }
}
