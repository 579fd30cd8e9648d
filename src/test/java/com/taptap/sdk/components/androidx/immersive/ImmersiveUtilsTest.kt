/*
 * Checks that ImmersiveUtils.applyImmersiveSettgings, applied to the window of a Robolectric
 * activity, lets content extend into short-edge display cutouts and sets the system bars to come
 * back only briefly when the user swipes.
 */
package com.taptap.sdk.components.androidx.immersive

import android.app.Activity
import android.view.WindowInsetsController
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImmersiveUtilsTest {
    @Test
    fun extendsIntoCutoutAndHidesBarsUntilSwipe() {
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        ImmersiveUtils.applyImmersiveSettgings(window)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.attributes.layoutInDisplayCutoutMode)
        // window.insetsController exists only from API 30, so this non-null assertion needs
        // Robolectric to emulate that level or higher.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, window.insetsController!!.systemBarsBehavior)
    }
}
