/*
 * Checks two extension helpers: ViewModel lazies that resolve from the store they are given, and
 * loading a local image into an ImageView with a gradient overlay. The first test compares the
 * lazily created models with those from ViewModelProvider on the activity and on the fragment,
 * which must be the same instances. The second writes a small PNG to the cache directory and polls
 * until both a drawable and a non-empty overlay appear.
 */
package com.taptap.sdk.components.androidx.extension

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    class CounterModel : ViewModel()

    @Test
    fun viewModelLaziesUseTheGivenStores() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        /**
         * commitNow attaches the fragment right away, so its activity and its own store are ready
         * when the lazies are read.
         */
        activity.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        val shared by fragment.activityViewModels<CounterModel>()
        val own by fragment.createViewModelLazy(CounterModel::class, { fragment.viewModelStore })
        assertSame(ViewModelProvider(activity).get(CounterModel::class.java), shared)
        assertSame(ViewModelProvider(fragment).get(CounterModel::class.java), own)
    }

    /**
     * The overlay's isEmpty method is called through reflection.
     */
    private fun overlayEmpty(v: ImageView) = ReflectionHelpers.callInstanceMethod<Boolean>(v.overlay, "isEmpty")

    @Test
    fun loadsLocalImageThenAddsGradientOverlay() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val file = File(activity.cacheDir, "bg.png")
        // An 8×8 ARGB bitmap compressed to PNG is enough to give the loader a file it can decode.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val view = ImageView(activity)
        activity.setContentView(view)
        view.loadImageWithGradientOverlay(file.absolutePath, Color.BLACK)
        val deadline = System.currentTimeMillis() + 10_000
        // The image loads asynchronously, so the loop idles the looper every 20 ms until both the
        // image and the overlay are set, for up to ten seconds.
        while ((view.drawable == null || overlayEmpty(view)) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertNotNull(view.drawable)
        assertFalse(overlayEmpty(view))
    }
}
