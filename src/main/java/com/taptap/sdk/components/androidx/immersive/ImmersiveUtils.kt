package com.taptap.sdk.components.androidx.immersive

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager

import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowCompat


object ImmersiveUtils {

    /**
     * Lays the window out edge to edge with the bars hidden; the API level decides which mechanism
     * does it.
     */
    fun applyImmersiveSettgings(window: Window) {
        val v = Build.VERSION.SDK_INT

        if(v >= Build.VERSION_CODES.P) {
            //let the content extend into the display cutout on the short edges
            val attr = window.attributes
            attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // Reassigning the params makes the window apply the changed cutout mode; editing the
            // returned object alone does not.
            window.attributes = attr
        }

        // Below API 30 the older systemUiVisibility flags are used instead.
        if(v >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowCompat.getInsetsController(window, window.decorView)?.let {
                //Hide
                it.hide(WindowInsetsCompat.Type.statusBars())
                it.hide(WindowInsetsCompat.Type.navigationBars())
                //TODO 这里直接设置了 Behavior 没有那判断 默认值和可设置值是否一致
                it.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
            }
        } else {
            //Default color for immersive modes
            window.statusBarColor = Color.TRANSPARENT
            // Transparent bars let content drawn behind them show through while the bars are
            // swiped into view.
            window.navigationBarColor = Color.TRANSPARENT

            //TODO 过期方法
            window.decorView.systemUiVisibility = (
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // Hide navigation bar
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // Hide status bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    // Keep the app content behind the bars even if user swipes them up
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
        }
    }
}
