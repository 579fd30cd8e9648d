package com.taptap.sdk.leaderboard.androidx.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.taptap.sdk.leaderboard.androidx.dialog.ViewModelFactoryProvider

/** A view model of [storeProducer]'s store, made on first use by the leaderboard factory. */
internal inline fun <reified VM : ViewModel> viewModels(
    noinline factoryProducer: () -> ViewModelProvider.Factory = ViewModelFactoryProvider,
    noinline storeProducer: () -> ViewModelStore,
): Lazy<VM> = ViewModelLazy(VM::class, storeProducer, factoryProducer)
