package com.taptap.sdk.profile.androidx.internal.base

import androidx.fragment.app.Fragment

/** Base of the profile fragments: the tracking page and the ctx their events carry. */
internal abstract class BaseProfileFragment : Fragment() {
    abstract val trackPage: String
    protected val trackCtxMap: MutableMap<String, String> = mutableMapOf()
}
