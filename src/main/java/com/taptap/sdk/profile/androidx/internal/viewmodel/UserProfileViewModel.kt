/*
 * Holds the user profile screen's state as a StateFlow that starts at Loading and moves to Success
 * or Error once getUserProfile maps the repository response into a UserProfileState. After a
 * Success, follow, unfollow and onLeaderboardChange copy that data with new fields; in any other
 * state they leave it untouched. Chat, game invite and leaderboard display go to services fetched
 * lazily from ServiceManager, and each of those calls does nothing when its service is absent.
 * Failures from the network calls are shown as toasts through showErrorToast.
 */
package com.taptap.sdk.profile.androidx.internal.viewmodel

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.LeaderboardCallback
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.utils.NetworkUtil
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.leaderboard.api.LeaderboardService
import com.taptap.sdk.profile.androidx.internal.ui.UserProfileState
import com.taptap.sdk.profile.internal.repo.UserProfileRepository
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent
import com.taptap.sdk.profile.internal.ui.UiState
import com.taptap.sdk.profile.internal.utils.LoginHelper
import com.taptap.sdk.relation.api.RelationService
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class UserProfileViewModel(private val repository: UserProfileRepository) : ViewModel() {
    /**
     * Only this class writes to this flow. It starts at Loading so collectors see a loading state
     * before the first fetch finishes.
     */
    private val _userProfileState: MutableStateFlow<UiState<UserProfileState>> =
        MutableStateFlow(UiState.Loading)
    init {
        val currentServiceManagerComponent = ServiceManagerComponent
    }

    /**
     * Read-only view of the same flow for the UI, so a new collector first gets the current state.
     */
    val userProfileState: StateFlow<UiState<UserProfileState>> = _userProfileState.asStateFlow()

    /**
     * Picks one message in a fixed order: having no network wins over any error type, a
     * TapNetworkException shows the server-supplied text from its err, and any other error shows
     * the caller's defaultError.
     */
    private fun showErrorToast(error: Throwable, defaultError: String) {
        when {
            !NetworkUtil.isNetworkAvailable(TapTapKit.context) -> {
                showToast("当前无网络连接")
            }

            error is TapNetworkException -> showToast(error.err.msg)
            else -> showToast(defaultError)
        }
    }

    fun chatFriend(userId: String) {
        // The lazy lookup can yield null, so this does nothing when no RelationService is
        // registered.
        relationService?.chatFriend(userId)
    }

    fun follow(userId: String) {
        // Runs in viewModelScope, so the request is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            try {
                val friendship = repository.follow(userId)
                // The returned friendship is applied only when the screen already holds Success.
                // In Loading or Error the result is dropped and no follow event is tracked.
                _userProfileState.update { state ->
                    if (state is UiState.Success) {
                        DefaultTrackEvent.Builder("follow")
                            .page("user_card")
                            .objectType("user")
                            .putExtras("follow_sdk_user_id", userId)
                            .build()
                            .submit()
                        UiState.Success(
                            state.data.copy(
                                friends = friendship.following,
                                fans = friendship.followedBy,
                            ),
                        )
                    } else {
                        state
                    }
                }
            } catch (error: Throwable) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of showing a
                // failure toast.
                if (error is CancellationException) throw error
                showErrorToast(error, "关注失败")
            }
        }
    }

    fun getUserProfile(openId: String, unionId: String) {
        // Worked out from the ids before the request, so it does not depend on the response.
        val isPlayerSelf = LoginHelper.isPlayerSelf(openId, unionId)
        // Set back to Loading right away, before the coroutine starts, so a profile from an
        // earlier call is not shown while the new request runs.
        _userProfileState.value = UiState.Loading
        viewModelScope.launch {
            // runCatching also catches CancellationException, which is why onFailure rethrows it.
            runCatching {
                val userResponse = repository.getUserProfile(openId, unionId)
                val userProfileState =
                    UserProfileState(
                        playerSelf = isPlayerSelf,
                        name = userResponse.user.name,
                        avatar = userResponse.user.avatar,
                        bgColor = userResponse.user.backgroundImage?.color ?: "",
                        bgImage = userResponse.user.backgroundImage?.url,
                        playDays = userResponse.spentTips,
                        shownAchievementNumber = userResponse.achievement.completedCount,
                        totalAchievementNumber = userResponse.achievement.achievementsTotal,
                        retail = userResponse.achievement.hasPlatinum,
                        rankName = userResponse.leaderboard?.leaderboardName ?: "",
                        rankDescriptionName = userResponse.leaderboard?.leaderboardId ?: "",
                        rankLevel = userResponse.leaderboard?.score?.rank,
                        rankLevelName = userResponse.leaderboard?.score?.rankDisplay,
                        friends = userResponse.friendship.following ?: false,
                        fans = userResponse.friendship.followedBy ?: false,
                        sdkUserId = userResponse.user.sdkUserId,
                        isDeleted = userResponse.user.isDeleted,
                        isDeactivated = userResponse.user.isDeactivated,
                    )
                UiState.Success(userProfileState)
            }.onSuccess {
                _userProfileState.value = it
            }.onFailure {
                if (it is CancellationException) throw it
                // The Error state keeps the exception message, or the default text when that
                // message is null, and a toast is shown as well.
                _userProfileState.value = UiState.Error(it.message ?: "获取用户信息失败")
                showErrorToast(it, "获取用户信息失败")
            }
        }
    }

    fun inviteGame(userId: String) {
        relationService?.inviteGame(userId)
    }

    fun onLeaderboardChange(
        selectedLeaderboardId: String,
        selectedLeaderBoardName: String,
        score: Long?,
        rankDisplay: String?,
    ) {
        // Only a Success state is changed. For example, score 42L gives rankLevel 42, and a null
        // score sets rankLevel to null. toInt keeps only the low 32 bits, so a score outside the
        // Int range does not map to the same number.
        _userProfileState.update { state ->
            if (state is UiState.Success) {
                UiState.Success(
                    state.data.copy(
                        rankDescriptionName = selectedLeaderboardId,
                        rankName = selectedLeaderBoardName,
                        rankLevel = score?.toInt(),
                        rankLevelName = rankDisplay,
                    ),
                )
            } else {
                state
            }
        }
    }

    fun openLeaderboardFilter(
        fragment: Fragment,
        leaderboardId: String,
        sdkUserId: String,
        callback: LeaderboardCallback,
    ) {
        // The callback is passed through unchanged. When no LeaderboardService is registered, no
        // call is made.
        leaderboardService?.showLeaderboard(
            fragment,
            leaderboardId,
            sdkUserId,
            callback,
        )
    }

    fun unfollow(userId: String) {
        viewModelScope.launch {
            try {
                val friendship = repository.unfollow(userId)
                // Mirrors follow but tracks a not_follow event. The result is dropped unless the
                // state is Success.
                _userProfileState.update { state ->
                    if (state is UiState.Success) {
                        DefaultTrackEvent.Builder("not_follow")
                            .page("user_card")
                            .objectType("user")
                            .putExtras("follow_sdk_user_id", userId)
                            .build()
                            .submit()
                        UiState.Success(
                            state.data.copy(
                                friends = friendship.following,
                                fans = friendship.followedBy,
                            ),
                        )
                    } else {
                        state
                    }
                }
            } catch (error: Throwable) {
                // Rethrown for the same reason as in follow, so a cleared ViewModel produces no
                // toast.
                if (error is CancellationException) throw error
                showErrorToast(error, "取关失败")
            }
        }
    }

    /**
     * Looked up once on first use and then cached. The nullable cast lets callers skip the call
     * with ?. when the service is missing.
     */
    private val leaderboardService: LeaderboardService? by lazy {
        ServiceManager.getService(
            LeaderboardService::class.java,
        ) as LeaderboardService?
    }

    private val relationService: RelationService? by lazy {
        ServiceManager.getService(
            RelationService::class.java,
        ) as RelationService?
    }
}
