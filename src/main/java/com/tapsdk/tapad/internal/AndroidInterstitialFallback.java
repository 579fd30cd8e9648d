package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.ionia.IoniaAdWindowTracker;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Full-screen dialog with a bundled image, an "广告" label and a "关闭" button. It closes itself after
 * AUTO_CLOSE_MS.
 */
public final class AndroidInterstitialFallback {
  
  /**
   * onValidShow fires 800 ms after show unless the session ends first. Auto close at 3000 ms, so
   * valid comes before an auto close.
   */
  private static final long VALID_DELAY_MS = 800L;
  private static final long AUTO_CLOSE_MS = 3000L;

  public interface Listener {
    void onShow();
    void onValidShow();
    void onClose();
  }

  public static final class Session {
    private final Listener listener;
    private final AtomicBoolean terminal = new AtomicBoolean(false);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Dialog dialog;
    private final IoniaAdWindowTracker ioniaTracker;
    /**
     * Cleared by release, so the listener gets no further callbacks.
     */
    private boolean callbacksEnabled = true;

    private final Runnable validRunnable;

    private final Runnable closeRunnable = this::close;

    public Session(Activity activity, Listener listener, IoniaAdWindowTracker ioniaTracker) {
      this.listener = listener;
      this.ioniaTracker = ioniaTracker;
      this.dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
          super.onWindowFocusChanged(hasFocus);
          // Focus changes reach the tracker only until close or release.
          if (Session.this.ioniaTracker == null || terminal.get()) return;
          if (hasFocus) {
            Session.this.ioniaTracker.onShown();
          } else {
            Session.this.ioniaTracker.onHidden();
          }
        }
      };
      this.validRunnable = () -> {
        if (!terminal.get() && callbacksEnabled && this.listener != null) {
          this.listener.onValidShow();
        }
      };
      configureDialog(activity);
    }

    public void show() {
      if (terminal.get()) return;
      dialog.show();
      Window window = dialog.getWindow();
      if (window != null) {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      }
      if (listener != null) listener.onShow();
      if (ioniaTracker != null) ioniaTracker.onShown();
      handler.postDelayed(validRunnable, VALID_DELAY_MS);
      handler.postDelayed(closeRunnable, AUTO_CLOSE_MS);
    }

    /**
     * Only the first of close and release takes effect. onClose fires at most once, and never
     * after release.
     */
    public void close() {
      
      if (terminal.compareAndSet(false, true)) {
        handler.removeCallbacks(validRunnable);
        handler.removeCallbacks(closeRunnable);
        if (ioniaTracker != null) ioniaTracker.onHidden();
        if (dialog.isShowing()) dialog.dismiss();
        if (callbacksEnabled && listener != null) listener.onClose();
      }
    }

    /**
     * Ends the session like close but without notifying the listener.
     */
    public void release() {
      callbacksEnabled = false;
      if (terminal.compareAndSet(false, true)) {
        handler.removeCallbacks(validRunnable);
        handler.removeCallbacks(closeRunnable);
        if (ioniaTracker != null) ioniaTracker.onHidden();
        if (dialog.isShowing()) dialog.dismiss();
      }
    }

    private void configureDialog(Activity activity) {
      FrameLayout root = new FrameLayout(activity) {
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
          // The tracker sees every touch before the children, including taps on the close button.
          if (ioniaTracker != null) ioniaTracker.onTouchEvent(event);
          return super.dispatchTouchEvent(event);
        }
      };
      root.setBackgroundColor(Color.rgb(18, 18, 18));

      ImageView imageView = new ImageView(activity);
      imageView.setImageResource(R.drawable.tapad_default_lava);
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      root.addView(imageView, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
      ));

      TextView label = new TextView(activity);
      label.setText("广告");
      label.setTextColor(Color.WHITE);
      label.setTextSize(12f);
      label.setGravity(Gravity.CENTER);
      label.setBackgroundColor(0x66000000);
      FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
          dp(activity, 44),
          dp(activity, 26),
          Gravity.BOTTOM | Gravity.LEFT
      );
      labelParams.leftMargin = dp(activity, 16);
      labelParams.bottomMargin = dp(activity, 24);
      root.addView(label, labelParams);

      TextView close = new TextView(activity);
      close.setText("关闭");
      close.setTextColor(Color.WHITE);
      close.setTextSize(14f);
      close.setGravity(Gravity.CENTER);
      close.setBackgroundColor(0x88000000);
      close.setOnClickListener(v -> close());
      FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
          dp(activity, 56),
          dp(activity, 36),
          Gravity.TOP | Gravity.RIGHT
      );
      closeParams.rightMargin = dp(activity, 16);
      closeParams.topMargin = dp(activity, 24);
      root.addView(close, closeParams);

      dialog.setContentView(root);
      // Not cancelable, so the back key does not dismiss it. Only the close button or the timer
      // ends it.
      dialog.setCancelable(false);
      Window window = dialog.getWindow();
      if (window != null) {
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
  }

  private AndroidInterstitialFallback() {}

  public static Session show(Activity activity, Listener listener) {
    return show(activity, listener, null);
  }

  public static Session show(Activity activity, Listener listener, IoniaAdWindowTracker ioniaTracker) {
    // Checked before creating the Session, so the dialog is built and shown on the main thread.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Interstitial fallback must start on main thread");
    }
    Session session = new Session(activity, listener, ioniaTracker);
    // If showing throws, release dismisses and cancels timers without onClose, then the exception
    // is rethrown.
    try {
      session.show();
    } catch (RuntimeException e) {
      session.release();
      throw e;
    }
    return session;
  }

  private static int dp(Activity activity, int value) {
    // dp to pixels, e.g. 44 dp at density 2.75 gives 121.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}
