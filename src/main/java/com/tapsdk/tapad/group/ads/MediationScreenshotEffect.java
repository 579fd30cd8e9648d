/*
 * Schedules a capture of an ad view one second after each request, draws the view into a bitmap,
 * and reports the bitmap's size and centre pixel as a candidate fact of kind 76. request,
 * replacement and the delayed capture all run on the main looper, where pending holds the single
 * waiting task. A new request cancels the one before it, and cancel removes whatever is still
 * waiting.
 */
package com.tapsdk.tapad.group.ads;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/** Reports, once, what a shown ad view looks like a moment after it is shown; cancellable. */
final class MediationScreenshotEffect {
    private static final long DELAY_MS = 1000L;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable pending;

    void request(DirichletAd ad, View view) {
        if (ad == null || view == null) {
            return;
        }
        // Only a weak reference is held, so the delayed task does not keep the view alive; if the
        // view is collected, capture receives null and returns.
        WeakReference<View> ref = new WeakReference<>(view);
        Runnable task = () -> capture(ad, ref.get());
        // Replacing the task is posted to the main looper, so pending is swapped there even when
        // request is called from another thread.
        main.post(() -> {
            cancel();
            pending = task;
            main.postDelayed(task, DELAY_MS);
        });
    }

    void cancel() {
        Runnable task = pending;
        pending = null;
        if (task != null) {
            main.removeCallbacks(task);
        }
    }

    private void capture(DirichletAd ad, View view) {
        pending = null;
        // A detached view or one measuring zero, e.g. 0x250, is skipped; createBitmap does not
        // accept a zero width or height.
        if (view == null || !view.isAttachedToWindow() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Map<String, Object> facts = new HashMap<>();
        facts.put("ad_track_id", ad.getTrackId());
        facts.put("width", bitmap.getWidth());
        facts.put("height", bitmap.getHeight());
        // For a 300x250 bitmap the sampled pixel is (150, 125).
        facts.put("value", bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        // The bitmap is released as soon as its values are read, before the report is made.
        bitmap.recycle();
        ad.effects().reportCandidateFact(76, facts);
    }
}
