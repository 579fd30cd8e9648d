/*
 * Replaces the container's children with an image, a title strip and a close button, and removes
 * them again when the presentation ends. Views are added in drawing order, so each one added later
 * sits above the earlier ones.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;

/**
 * Draws the fallback ad into the surface container: image, title and a close button.
 */
public final class AndroidFallbackViewRenderer {
    private final FrameLayout mContainer;

    public AndroidFallbackViewRenderer(FrameLayout container) {
        mContainer = container;
    }

    void show(String title, String imageUri, Runnable onClose) {
        mContainer.removeAllViews();
        // The image is skipped for an empty URI. imageUri must not be null, and the controller
        // always passes at least an empty string.
        if (!imageUri.isEmpty()) {
            ImageView image = new ImageView(mContainer.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mContainer.addView(image, new FrameLayout.LayoutParams(-1, -1));
            MechanicalImageLoader.load(image, imageUri, null);
        }
        TextView text = new TextView(mContainer.getContext());
        text.setText(title);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0x99000000);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, which gives a full-width strip at the
        // bottom over black at 0x99 alpha, about 60% opaque.
        mContainer.addView(text, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        TextView close = new TextView(mContainer.getContext());
        close.setText("\u00d7");
        close.setTextSize(24);
        close.setTextColor(Color.WHITE);
        close.setContentDescription("close");
        close.setOnClickListener(v -> onClose.run());
        // Added last, so the close button draws above the image and the title, in the top end
        // corner.
        mContainer.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
    }

    void clear() {
        mContainer.removeAllViews();
    }
}
