package com.tapsdk.tapad.internal;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.runtime.RustResolvedAsset;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Draws a splash into the caller's root: image, "广告" badge and "跳过" button. Finishes by itself
 * after 5 s.
 */
public final class AndroidSplashFallback {
  public interface Listener {
    void onShow(long durationMs);
    void onValidShow();
    void onFinished(boolean skipped);
  }

  public static final class Session {
    private static final long VALID_DELAY_MS = 1000L;
    private static final long CLOSE_DELAY_MS = 5000L;

    private final FrameLayout root;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private final java.lang.Runnable valid;
    private final java.lang.Runnable complete;
    private ImageView imageView;

    /**
     * Everything starts here. It renders, reports onShow(5000), then schedules valid at 1000 ms
     * and finish at 5000 ms.
     */
    private Session(FrameLayout root, String imageUri, Listener listener) {
      this.root = root;
      this.listener = listener;
      this.valid = () -> {
        if (!finished.get()) this.listener.onValidShow();
      };
      this.complete = () -> finish(false);
      render(imageUri);
      this.listener.onShow(CLOSE_DELAY_MS);
      handler.postDelayed(valid, VALID_DELAY_MS);
      handler.postDelayed(complete, CLOSE_DELAY_MS);
    }

    /**
     * Ends without onFinished and clears the root. After finish, this does nothing, so the views
     * stay in root.
     */
    public void release() {
      if (finished.compareAndSet(false, true)) {
        handler.removeCallbacks(valid);
        handler.removeCallbacks(complete);
        MechanicalImageLoader.clear(imageView);
        root.removeAllViews();
      }
    }

    /**
     * The first of skip, timeout or release wins. onFinished fires at most once, with true only
     * for a skip tap.
     */
    private void finish(boolean skipped) {
      if (!finished.compareAndSet(false, true)) return;
      handler.removeCallbacks(valid);
      handler.removeCallbacks(complete);
      listener.onFinished(skipped);
    }

    private void render(String imageUri) {
      root.removeAllViews();
      root.setBackgroundColor(Color.BLACK);
      imageView = new ImageView(root.getContext());
      imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      imageView.setBackgroundColor(0xFF10141A);
      root.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
      // Only local file URIs are loaded; anything else shows the bundled image.
      if (RustResolvedAsset.isLocalFileUri(imageUri)) {
        MechanicalImageLoader.load(imageView, imageUri, MechanicalImageLoader.Options.builder()
                .placeholderResId(R.drawable.tapad_default_lava)
                .errorResId(R.drawable.tapad_default_lava)
                .build(), (requestedUri, bitmap, error) -> {
          if (error == null) {
            // Switches to crop only after a successful load. Placeholder and error images stay
            // CENTER_INSIDE.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
          }
        });
      } else {
        imageView.setImageResource(R.drawable.tapad_default_lava);
      }

      TextView badge = pill("广告", 12);
      FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(48), dp(28), Gravity.BOTTOM | Gravity.LEFT);
      badgeParams.leftMargin = dp(16);
      badgeParams.bottomMargin = dp(16);
      root.addView(badge, badgeParams);

      TextView skip = pill("跳过", 14);
      skip.setOnClickListener(v -> finish(true));
      FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(dp(72), dp(36), Gravity.TOP | Gravity.RIGHT);
      skipParams.rightMargin = dp(16);
      skipParams.topMargin = dp(16);
      root.addView(skip, skipParams);
    }

    private TextView pill(String text, float size) {
      TextView view = new TextView(root.getContext());
      view.setText(text);
      view.setTextColor(Color.WHITE);
      view.setTextSize(size);
      view.setGravity(Gravity.CENTER);
      GradientDrawable shape = new GradientDrawable();
      shape.setColor(0x99000000);
      shape.setCornerRadius(dp(18));
      view.setBackground(shape);
      return view;
    }

    private int dp(int value) {
      float density = root.getResources().getDisplayMetrics().density;
      // Density of zero or below counts as 1, e.g. dp(16) gives 16.
      return Math.round(value * (density <= 0 ? 1f : density));
    }
  }

  private AndroidSplashFallback() {}

  public static Session show(FrameLayout root, String imageUri, Listener listener) {
    // A null root or listener throws the same exception as the wrong thread.
    if (root == null || listener == null || Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Splash fallback must start on the main thread");
    }
    return new Session(root, imageUri, listener);
  }
}
