/*
 * Answers the leaderboard URL as the network layer's current base URL followed by "/leaderboard/".
 */
package com.taptap.sdk.core.internal

import com.taptap.sdk.base.network.TapNetwork
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.servicemanager.annotation.Service

@Service
internal object InitializerServiceImpl : InitializerService {
    override fun getLeaderboardUrl(): String = TapNetwork.baseUrl + "/leaderboard/"
}
