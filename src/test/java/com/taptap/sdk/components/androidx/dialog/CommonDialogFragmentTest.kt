/*
 * Checks CommonDialogFragment built through its Builder with an AbstractDelegate that supplies the
 * view. The delegate makes one TextView with a generated id, records its create and destroy hooks
 * in events, and writes the text from the extras Bundle, so the shown text proves that putExtras
 * values reach onBindHolder. The first test also expects no fragment under the dialog's tag after
 * the activity is recreated. The second expects a non-cancelable dialog to stay open after a back
 * press.
 */
package com.taptap.sdk.components.androidx.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CommonDialogFragmentTest {
    /**
     * Generated once per test instance so the delegate and the asserts look up the same view.
     */
    private val textId = View.generateViewId()
    private val events = mutableListOf<String>()

    private val delegate = object : AbstractDelegate() {
        override fun onCreateView(inflater: LayoutInflater): View = TextView(inflater.context).apply { id = textId }
        override fun onCreateViewHolder(holder: CommonDialog.ViewHolder) { events += "create" }
        override fun onBindHolder(dialog: CommonDialog, holder: CommonDialog.ViewHolder, args: Bundle) {
            // With the extras u1 and 3, this gives u1/3.
            holder.getView<TextView>(textId).text = args.getString("user") + "/" + args.getInt("count")
        }
        override fun onViewDestroyed() { events += "destroyed" }
    }

    @Test
    fun builderShowsDelegateContentWithExtrasAndSurvivesRecreation() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val fragment = CommonDialogFragment.Builder(controller.get().supportFragmentManager)
            .setDelegate(delegate).putExtras("user", "u1").putExtras("count", 3).setWidth(300).build()
        fragment.show()
        // Idling the main looper lets the pending show finish before the dialog is read.
        ShadowLooper.idleMainLooper()

        val dialog = fragment.dialog!!
        assertTrue(dialog.isShowing)
        assertEquals("u1/3", dialog.findViewById<TextView>(textId)!!.text.toString())
        assertEquals(300, dialog.window!!.attributes.width)

        controller.recreate()
        ShadowLooper.idleMainLooper()
        // After recreate no fragment is found under the dialog's tag, so the dialog was not
        // restored.
        assertNull(controller.get().supportFragmentManager.findFragmentByTag(TAG))

        fragment.dismiss()
        // Exactly one create and one destroy: the recreation did not build a second holder.
        assertEquals(listOf("create", "destroyed"), events)
    }

    @Test
    fun notCancelableDialogStaysOnBackPress() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val fragment = CommonDialogFragment.Builder(controller.get().supportFragmentManager)
            .setDelegate(delegate).setCancelable(false).build()
        fragment.show()
        ShadowLooper.idleMainLooper()

        fragment.dialog!!.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(fragment.dialog!!.isShowing)
    }

    private companion object {
        const val TAG = "com_taptap_sdk_common_ui_dialog_common_dialog_fragment"
    }
}
