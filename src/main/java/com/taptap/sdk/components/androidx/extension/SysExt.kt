/*
 * Creates lazily resolved ViewModels for a Fragment. activityViewModels scopes the ViewModel to
 * the host activity's store and factory. createViewModelLazy takes any store and falls back to the
 * fragment's own default factory. Both return a ViewModelLazy, so the activity is only required
 * when the value is first read.
 */
package com.taptap.sdk.components.androidx.extension

import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider.Factory
import androidx.lifecycle.ViewModelStore
import kotlin.reflect.KClass

@MainThread
inline fun <reified VM : ViewModel> Fragment.activityViewModels(
    noinline factoryProducer: (() -> Factory)? = null,
): Lazy<VM> = createViewModelLazy(VM::class, { requireActivity().viewModelStore }, factoryProducer ?: { requireActivity().defaultViewModelProviderFactory })

@MainThread
fun <VM : ViewModel> Fragment.createViewModelLazy(
    viewModelClass: KClass<VM>,
    storeProducer: () -> ViewModelStore,
    factoryProducer: (() -> Factory)? = null,
): Lazy<VM> {
    val factoryPromise =
        factoryProducer ?: {
            defaultViewModelProviderFactory
        }
    return ViewModelLazy(viewModelClass, storeProducer, factoryPromise)
}
