/*
 * Holds the leaderboard groups plus the selected group index and leaderboard id. On each read, the
 * derived properties rebuild copies of the groups and leaderboards with isSelected set from that
 * selection.
 */
package com.taptap.sdk.leaderboard.androidx.data

import com.taptap.sdk.components.androidx.adapter.core.SameModel

data class RankState(
    val groups: List<Group> = listOf(),
    val selectedGroupIndex: Int = -1,
    val selectedLeaderboardId: String? = null,
) {
    /**
     * With the default index -1, no group is marked selected.
     */
    val computedGroups: List<Group>
        get() = groups.mapIndexed { i, group ->
            group.copy(isSelected = i == selectedGroupIndex)
        }
    val computedLeaderboards: List<Group.Leaderboard>
        get() = curSelectedGroup?.leaderboards.orEmpty().map {
            it.copy(isSelected = it.id == selectedLeaderboardId)
        }
    /**
     * getOrNull yields null for -1 or an out-of-range index, which leaves computedLeaderboards
     * empty.
     */
    val curSelectedGroup: Group?
        get() = groups.getOrNull(selectedGroupIndex)
    val curSelectedLeaderboard: Group.Leaderboard?
        get() = curSelectedGroup?.leaderboards?.firstOrNull {
            it.id == selectedLeaderboardId
        }


    data class Group(
        val leaderboards: List<Leaderboard>,
        val name: String,
        val isSelected: Boolean = false
    ) : SameModel {
        /**
         * Groups sharing a name share one uniqueId.
         */
        override var uniqueId: String = name

        data class Leaderboard(
            val id: String,
            val name: String,
            val rank: Long?,
            val rankDisplay: String?,
            val isSelected: Boolean = false
        ) : SameModel {
            override var uniqueId: String = id
        }
    }
}
