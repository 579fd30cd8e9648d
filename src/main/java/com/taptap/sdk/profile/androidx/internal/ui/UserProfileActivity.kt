/*
 * Shows the user profile fragment in an activity that behaves like a dialog. onCreate decodes the
 * JSON arguments that createIntent put in the intent extra and places the fragment in the
 * container. Any touch that lands outside the container finishes the activity. shouldConsumeTouch
 * carries that decision from the down event through the rest of the gesture, so no later event
 * reaches the views. After a one-second delay, the close button that matches the current
 * orientation is shown.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.invisible
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.profile.androidx.databinding.ActivityUserProfileBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class UserProfileActivity : AppCompatActivity() {

    private val binding by lazy {
        ActivityUserProfileBinding.inflate(LayoutInflater.from(this))
    }

    /**
     * Set to true only by a down event outside the container, and cleared by the next down, up or
     * cancel event.
     */
    private var shouldConsumeTouch = false

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    shouldConsumeTouch = false
                    val container = binding.profileFragmentContainer
                    val containerLocation = IntArray(2)
                    container.getLocationOnScreen(containerLocation)
                    val left = containerLocation[0]
                    val top = containerLocation[1]
                    // Touches exactly on the edge count as inside, because the bounds check uses
                    // strict comparisons.
                    val right = container.width + left
                    val bottom = container.height + top
                    val rootLocation = IntArray(2)
                    binding.root.rootView.getLocationOnScreen(rootLocation)
                    // Adds the window's screen offset so the touch and the container bounds are
                    // compared in screen coordinates. For example, a container at (100,200) sized
                    // 400x300 spans x 100..500 and y 200..500, so a touch at (50,300) closes the
                    // page.
                    val x = rootLocation[0] + ev.x.toInt()
                    val y = rootLocation[1] + ev.y.toInt()
                    // A touch outside the fragment container closes the page
                    if (x < left || x > right || y < top || y > bottom) {
                        shouldConsumeTouch = true
                        finish()
                        return true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    shouldConsumeTouch = false
                }
            }
            // Once a gesture starts outside the container, its move events are swallowed while the
            // activity finishes.
            if (shouldConsumeTouch) return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Without the extra, no fragment is added and only the close buttons are available.
        intent.getStringExtra(EXTRA_ARGUMENTS)?.let {
            val arguments = TapJson.json.decodeFromString<UserProfileDialogArguments>(it)
            val fragment = UserProfileFragment.newInstance(arguments)
            supportFragmentManager.beginTransaction()
                .replace(binding.profileFragmentContainer.id, fragment)
                .commit()
        }
        lifecycleScope.launch {
            // Because the coroutine runs in lifecycleScope, it is cancelled if the activity is
            // destroyed before the delay ends.
            delay(1000)
            if (isLandscape()) {
                binding.profileLandscapeClose.visible()
                binding.profilePortraitClose.invisible()
            } else {
                binding.profileLandscapeClose.invisible()
                binding.profilePortraitClose.visible()
            }
        }
        // Both close buttons finish the activity; only the visible one can be tapped.
        binding.profileLandscapeClose.setDebounceClickListener {
            finish()
        }
        binding.profilePortraitClose.setDebounceClickListener {
            finish()
        }
    }

    companion object {
        /**
         * Shared by createIntent, which writes this extra, and onCreate, which reads it.
         */
        const val EXTRA_ARGUMENTS = "extra_com_taptap_sdk_leaderboard_androidx_user_profile"

        fun createIntent(arguments: UserProfileDialogArguments): Intent {
            val argument = Json.encodeToString(arguments)
            return Intent(TapTapKit.context, UserProfileActivity::class.java).apply {
                putExtra(EXTRA_ARGUMENTS, argument)
                // FLAG_ACTIVITY_NEW_TASK allows the intent to be started from a context that is
                // not an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }
}
