/*
 * Supplies UserProfileViewModel to ViewModelProvider; every view model this factory creates shares
 * one repository built on the API service.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.taptap.sdk.profile.androidx.internal.viewmodel.UserProfileViewModel
import com.taptap.sdk.profile.internal.network.api.provideApiService
import com.taptap.sdk.profile.internal.repo.UserProfileRepository

internal class UserProfileFactory : ViewModelProvider.Factory {

    private val repository = UserProfileRepository(provideApiService())

    /**
     * Any other class throws IllegalArgumentException, and the unchecked cast holds because of the
     * isAssignableFrom check.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return if (modelClass.isAssignableFrom(UserProfileViewModel::class.java)) {
            UserProfileViewModel(repository) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
