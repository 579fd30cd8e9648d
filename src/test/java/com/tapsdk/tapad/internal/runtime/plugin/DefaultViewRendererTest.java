/*
 * Exercises DefaultViewRenderer, which builds Android views under a root FrameLayout from numeric
 * view ids, parent ids and type names. It also applies style keys and JSON props, tracks action
 * slots and tears everything down. The last test loads a Lottie animation through an asset URL
 * served from a core bundle written to disk.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.NativeCore;
import com.tapsdk.tapad.internal.runtime.RuntimeTestSupport;
import com.tapsdk.tapad.internal.runtime.view.DirichletLottieView;
import com.tapsdk.tapad.internal.runtime.view.ImageViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultViewRendererTest {
    @Test
    public void viewManagersBuildAndStyleTheCoreViewTree() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        DefaultViewRenderer renderer = new DefaultViewRenderer(activity, root);
        // Parent id 0 attaches the view to the root, and id 2 then nests under view 1.
        assertTrue(renderer.createView(1, 0, "linear", "row"));
        assertTrue(renderer.createView(2, 1, "image", "row.icon"));
        // Creation fails for an unknown parent id (9) and for an unknown type ("video").
        assertFalse(renderer.createView(3, 9, "image", "orphan"));
        assertFalse(renderer.createView(4, 1, "video", "unknown"));

        // Views are found by the debug key given when they were created. A linear view starts out
        // horizontal.
        LinearLayout row = (LinearLayout) renderer.findViewByDebugKey("row");
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        renderer.setStyle(1, "orientation", "vertical");
        // A null style value must be accepted without throwing.
        renderer.setStyle(1, "gravity", null);
        // Props arrive as one JSON object. "#f00" is the short colour form that expands to opaque
        // red, 0xffff0000.
        renderer.setProps(1, "{\"gravity\":\"center\",\"clipChildren\":false,\"width\":100,\"backgroundColor\":\"#f00\"}");
        assertEquals(LinearLayout.VERTICAL, row.getOrientation());
        // Masking keeps only the centering bits, so any other gravity flags on the view do not
        // break the check.
        assertEquals(Gravity.CENTER, row.getGravity() & Gravity.CENTER);
        assertFalse(row.getClipChildren());
        assertEquals(0xffff0000, ((ColorDrawable) row.getBackground()).getColor());

        ImageView icon = (ImageView) renderer.findViewByDebugKey("row.icon");
        assertTrue(icon instanceof ImageViewManager.FillWidthImageView);
        // "fillWidthTopCrop" has no matching built-in ScaleType, so it shows up as MATRIX. The
        // later props scaleType of centerCrop replaces it.
        renderer.setStyle(2, "scaleType", "fillWidthTopCrop");
        assertEquals(ImageView.ScaleType.MATRIX, icon.getScaleType());
        renderer.setProps(2, "{\"scaleType\":\"centerCrop\",\"tintColor\":\"#00ff00\"}");
        assertEquals(ImageView.ScaleType.CENTER_CROP, icon.getScaleType());

        // Registers view 2 as the click view of slot 5, so the snapshot then finds exactly one
        // click view under root.
        renderer.setActionSlot(5, 2, ProviderActionSlots.KIND_CLICK);
        assertEquals(1, renderer.getProviderActionSlots().snapshot(root).getClickViews().size());
        // Destroying drops the debug-key lookup, removes the views from root and clears the action
        // slots.
        renderer.destroy();
        assertNull(renderer.findViewByDebugKey("row"));
        assertEquals(0, root.getChildCount());
        assertTrue(renderer.getProviderActionSlots().snapshot(root).allViews().isEmpty());
    }

    @Test
    public void sizedChildOfLinearMeasuresInItsParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        DefaultViewRenderer renderer = new DefaultViewRenderer(activity, root);
        // The child is created under a linear parent, which is why its layout params can be cast
        // to LinearLayout.LayoutParams below.
        renderer.createView(1, 0, "linear", "row");
        renderer.createView(2, 1, "frame", "row.cell");
        renderer.setProps(2, "{\"width\":40,\"height\":20,\"left\":5}");
        // Exact 500 px specs force a measure pass so that measured sizes can be read.
        root.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        float density = activity.getResources().getDisplayMetrics().density;
        View cell = renderer.findViewByDebugKey("row.cell");
        // Prop sizes are in dp. At density 2, a width of 40 measures 80 px and a left of 5 becomes
        // a 10 px left margin.
        assertEquals(Math.round(40 * density), cell.getMeasuredWidth());
        assertEquals(Math.round(5 * density), ((LinearLayout.LayoutParams) cell.getLayoutParams()).leftMargin);
    }

    @Test
    public void lottieViewPlaysAnimationsFromTheCoreBundle() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The bundle carries an "anim.json" asset whose w of 64 is checked once it has loaded.
        RuntimeTestSupport.writeBundle(ctx, "core", "current.bundle", NativeCore.bundle("core", "core/module.wasm", "core",
                "anim.json", "{\"v\":\"5.7.0\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":64,\"h\":32,\"layers\":[]}"));
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.destroy();
        // The runtime is reset and then initialized from the bundle written above.
        runtime.init(ctx);
        DirichletLottieView view = new DirichletLottieView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setUrl("asset://anim");
        RuntimeTestSupport.await(() -> view.getComposition() != null);
        assertEquals(64, view.getComposition().getBounds().width());
        runtime.destroy();
    }
}
