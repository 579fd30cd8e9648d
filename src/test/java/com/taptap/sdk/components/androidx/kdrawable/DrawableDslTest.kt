/*
 * Exercises the drawable DSL builders. shapeDrawable writes fill, corners, stroke and gradient
 * into a GradientDrawable. stateListDrawable picks a drawable by view state. The ripple, layer and
 * tint helpers are checked as well.
 */
package com.taptap.sdk.components.androidx.kdrawable

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError
import com.taptap.sdk.components.androidx.kdrawable.shape.KShape
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawableDslTest {
    @Test
    fun shapeDrawableWritesShapeColorCornersStrokeAndGradient() {
        // Set from inside the builder block, because reading solidColor there should throw
        // NoGetterError instead of returning the colour.
        var readError: Throwable? = null
        val d = shapeDrawable {
            shape = KShape.Rectangle
            solidColor = Color.RED
            corners { radius = 4f; topLeft = 10f }
            stroke { setWidth(2f); setColor(Color.BLUE) }
            try { solidColor } catch (e: NoGetterError) { readError = e }
        } as GradientDrawable
        assertEquals(Color.RED, d.color!!.defaultColor)
        // cornerRadii holds an x and y pair for each corner, starting at top-left. topLeft = 10
        // fills the first pair, and radius = 4 fills the other three corners.
        assertArrayEquals(floatArrayOf(10f, 10f, 4f, 4f, 4f, 4f, 4f, 4f), d.cornerRadii, 0f)
        assertTrue(readError is NoGetterError)

        // The DSL's KGradientDrawable.Orientation is expected to map to the platform
        // GradientDrawable.Orientation of the same name.
        val g = shapeDrawable { gradient { colors = intArrayOf(Color.RED, Color.BLUE); orientation = KGradientDrawable.Orientation.LEFT_RIGHT } } as GradientDrawable
        assertArrayEquals(intArrayOf(Color.RED, Color.BLUE), g.colors)
        assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, g.orientation)
    }

    @Test
    fun stateListPicksFirstMatchingStateAndOtherBuilders() {
        val pressed = ColorDrawable(Color.RED)
        val normal = ColorDrawable(Color.BLUE)
        val list = stateListDrawable {
            pressedState { pressed }
            defaultState { normal }
        }
        // With the pressed state set, the pressed entry matches. With an empty state array only
        // the default entry matches, so current switches back to normal.
        list.state = intArrayOf(android.R.attr.state_pressed)
        assertEquals(pressed, list.current)
        list.state = intArrayOf()
        assertEquals(normal, list.current)

        assertTrue(rippleDrawable(Color.GRAY, normal) is RippleDrawable)
        assertEquals(2, (layerDrawable(normal, pressed) as LayerDrawable).numberOfLayers)
        assertNull(tintDrawable(Color.RED, null))
        val tinted = tintDrawable(Color.RED, normal)!!
        // tintDrawable must return a separate drawable so that tinting leaves the source
        // untouched; the next line checks that normal stays blue.
        assertNotSame(normal, tinted)
        assertEquals(Color.BLUE, normal.color)
    }
}
