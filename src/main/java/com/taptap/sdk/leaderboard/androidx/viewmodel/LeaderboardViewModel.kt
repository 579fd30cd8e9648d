/*
 * Holds three state flows: the page URL, set synchronously from the repository, and, for the
 * filter dialog, the rank state and its load state. loadRankState fetches the user's groups in
 * viewModelScope and maps them to RankState. It publishes the rank state before marking the load
 * Success, so load-state collectors see current groups. On failure it logs and sets Error, leaving
 * the rank state unchanged. The selection calls only copy the current state with a new index or
 * id.
 */
package com.taptap.sdk.leaderboard.androidx.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.leaderboard.androidx.data.RankState
import com.taptap.sdk.leaderboard.repository.LeaderboardRepository
import com.taptap.sdk.leaderboard.ui.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** State of the leaderboard page (its URL) and of the filter dialog (the user's leaderboards by group). */
class LeaderboardViewModel(private val repository: LeaderboardRepository) : ViewModel() {
    private val _webViewState = MutableStateFlow<UiState<String>>(UiState.Loading)
    val webViewState: StateFlow<UiState<String>> = _webViewState.asStateFlow()

    private val _rankState = MutableStateFlow(RankState())
    val rankState: StateFlow<RankState> = _rankState.asStateFlow()

    /** Loading until the groups arrive, then Success, or Error when they can't be had. */
    private val _rankLoadState = MutableStateFlow<UiState<Unit>>(UiState.Loading)
    val rankLoadState: StateFlow<UiState<Unit>> = _rankLoadState.asStateFlow()

    fun getLeaderboardUrl(leaderboardId: String, collection: String) {
        _webViewState.value = UiState.Success(repository.getLeaderboardUrl(leaderboardId, collection))
    }

    /** Loads [sdkUserId]'s leaderboards; the group holding [leaderboardId] (else the first) is selected. */
    fun loadRankState(sdkUserId: String, leaderboardId: String) {
        viewModelScope.launch {
            try {
                val groups = repository.getUserScores(sdkUserId).groups.map { group ->
                    RankState.Group(
                        group.leaderboards.map { RankState.Group.Leaderboard(it.id, it.name, it.rank, it.rankDisplay) },
                        group.name,
                    )
                }
                val index = groups.indexOfFirst { g -> g.leaderboards.any { it.id == leaderboardId } }
                // With groups [A: ids 1, 2; B: id 3] and leaderboardId 3, index 1 is selected; an
                // id found nowhere selects 0, even when there are no groups.
                _rankState.value = RankState(groups, if (index >= 0) index else 0, leaderboardId)
                _rankLoadState.value = UiState.Success(Unit)
            } catch (e: Exception) {
                TapLogger.loge("TapLeaderboard", "load user leaderboards failed", e)
                _rankLoadState.value = UiState.Error(e.message ?: "")
            }
        }
    }

    fun onGroupSelected(index: Int) {
        // No range check is done here, so callers must pass a valid groups position, as
        // CategoryClickListener does.
        _rankState.update { it.copy(selectedGroupIndex = index) }
    }

    fun onLeaderboardSelected(leaderboardId: String) {
        _rankState.update { it.copy(selectedLeaderboardId = leaderboardId) }
    }
}
