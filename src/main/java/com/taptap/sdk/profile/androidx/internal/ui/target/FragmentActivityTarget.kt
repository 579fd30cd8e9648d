/*
 * Adapts an AndroidX FragmentActivity to the ActivityTarget interface by returning the activity's
 * support FragmentManager.
 */
package com.taptap.sdk.profile.androidx.internal.ui.target

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.taptap.sdk.profile.internal.ui.ActivityTarget

internal class FragmentActivityTarget(private val activity: FragmentActivity) :
    ActivityTarget {
    override fun getManager(): FragmentManager = activity.supportFragmentManager
}
