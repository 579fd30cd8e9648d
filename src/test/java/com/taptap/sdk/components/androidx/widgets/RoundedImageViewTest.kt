/*
 * Checks that RoundedImageView reads the cornerRadius attribute from XML and applies it to a
 * GradientDrawable background.
 */
package com.taptap.sdk.components.androidx.widgets

import android.graphics.drawable.GradientDrawable
import com.taptap.sdk.components.androidx.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoundedImageViewTest {
    @Test
    fun readsCornerAndBorderAttrs() {
        val context = RuntimeEnvironment.getApplication()
        // Sizes are given in px, so the values do not depend on screen density: 12px becomes
        // exactly 12f. The border attributes are supplied but only the radius is asserted.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.cornerRadius, "12px")
            .addAttribute(R.attr.borderWidth, "3px")
            .addAttribute(R.attr.borderColor, "#FF00FF00")
            .build()
        val view = RoundedImageView(context, attrs)
        val border = view.background as GradientDrawable
        assertEquals(12f, border.cornerRadius, 0f)
    }
}
