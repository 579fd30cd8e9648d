/*
 * Builds the two leaderboard view models for the AndroidX ViewModelProvider. Both models get the
 * same repository, made once per factory from an API service for the NetworkUtils base URL plus
 * the initializer service found through ServiceManager. The choice of model is made by the
 * requested class in create.
 */
package com.taptap.sdk.leaderboard.androidx

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.leaderboard.androidx.utils.NetworkUtils
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderApiViewModel
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderboardViewModel
import com.taptap.sdk.leaderboard.repository.LeaderboardRepository
import com.taptap.sdk.servicemanager.ServiceManager

internal class LeaderboardFactory(
    sdkOptions: TapTapSdkOptions
) : ViewModelProvider.Factory {
    
    private val baseUrl = NetworkUtils.getBaseUrl()
    
    private val initializerService: InitializerService by lazy {
        // The cast fails with an exception if the lookup returns null or another type.
        ServiceManager.getService(InitializerService::class.java) as InitializerService
    }
    
    /**
     * Property initializers run in the order they are declared, so baseUrl is already set here.
     * Reading initializerService forces the lazy lookup during construction rather than on later
     * use.
     */
    private val repository = LeaderboardRepository(NetworkUtils.provideApiService(baseUrl, sdkOptions), initializerService)
    
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            // isAssignableFrom also matches a requested supertype. The two view models share this
            // factory's single repository instance.
            modelClass.isAssignableFrom(LeaderboardViewModel::class.java) -> {
                LeaderboardViewModel(repository) as T
            }
            modelClass.isAssignableFrom(LeaderApiViewModel::class.java) -> {
                LeaderApiViewModel(baseUrl, repository) as T
            }
            else -> {
                // Any view model class other than the two above is rejected here.
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }
    }
}
