package com.taptap.sdk.components.androidx.adapter.core

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/**
 * One row of a [ListAdapter]: its [model], how its view is made, and the blocks run on the holder
 * when it is created and when it is shown.
 */
abstract class ViewModel<T>(var model: T?) {
    internal val createBlocks = mutableListOf<DefaultViewHolder.() -> Unit>()
    internal val exposureBlocks = mutableListOf<DefaultViewHolder.() -> Unit>()

    abstract val viewType: Int

    abstract fun createView(parent: ViewGroup): View

    fun onCreateViewHolder(block: DefaultViewHolder.() -> Unit) {
        createBlocks += block
    }

    fun onExposure(block: DefaultViewHolder.() -> Unit) {
        exposureBlocks += block
    }
}

/** A row inflated from [layoutRes]; rows of one layout share view holders. */
class LayoutViewModel<T>(@LayoutRes val layoutRes: Int, model: T?) : ViewModel<T>(model) {
    override val viewType: Int get() = layoutRes

    override fun createView(parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
}
