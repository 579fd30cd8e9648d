/*
 * Maps "image" element styles and prop objects onto an ImageView. Each view it creates is a
 * FillWidthImageView that starts as FIT_CENTER. Base keys go first to the BaseViewManager helpers,
 * together with the screen density, and only scaleType and tintColor are handled here.
 * "fillWidthTopCrop" becomes MATRIX. The custom view then rebuilds its image matrix whenever
 * layout, size or drawable changes while the scale type is MATRIX, and after each draw it notifies
 * MechanicalImageLoader.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;

/**
 * IView manager for {@code <image>} elements — displays images.
 * <p>
 * Corresponds to the {@code <image>} IView type.
 * <p>
 * Scale type mapping:
 * <ul>
 *   <li>{@code "fitCenter"} → ScaleType.FIT_CENTER</li>
 *   <li>{@code "centerCrop"} → ScaleType.CENTER_CROP</li>
 *   <li>{@code "fitXY"} → ScaleType.FIT_XY</li>
 *   <li>{@code "centerInside"} → ScaleType.CENTER_INSIDE</li>
 *   <li>{@code "fillWidthTopCrop"} → ScaleType.MATRIX (bitmap filled by width, top-anchored vertical crop if needed)</li>
 * </ul>
 */
public class ImageViewManager extends BaseViewManager<ImageView, ImageViewProps> {

  public static final String NAME = "image";
  public static final int VIEW_TYPE = 2;

  public static final String SCALE_TYPE_FIT_CENTER = "fitCenter";
  public static final String SCALE_TYPE_CENTER_CROP = "centerCrop";
  /** Scale-to-fill width; anchor the bitmap top and crop overflow from the bottom (no side crop). */
  public static final String SCALE_TYPE_FILL_WIDTH_TOP_CROP = "fillWidthTopCrop";
  public static final String SCALE_TYPE_FIT_XY = "fitXY";
  public static final String SCALE_TYPE_CENTER_INSIDE = "centerInside";

  /**
   * Read once from the constructor's context and passed to every base style and prop helper.
   */
  private final float mDensity;

  public ImageViewManager(Context context) {
    mDensity = context.getResources().getDisplayMetrics().density;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public int getViewType() {
    return VIEW_TYPE;
  }

  /**
   * The matrix depends on both the view size and the drawable size, so it is rebuilt from each
   * hook that can change either one.
   */
  public static class FillWidthImageView extends ImageView {
    public FillWidthImageView(Context context) {
      super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Called after the image has been drawn.
      MechanicalImageLoader.onImageDrawn(this);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      if (getScaleType() == ScaleType.MATRIX) {
        applyFillWidthMatrix();
      }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      if (getScaleType() == ScaleType.MATRIX) {
        applyFillWidthMatrix();
      }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
      super.setImageDrawable(drawable);
      if (getScaleType() == ScaleType.MATRIX) {
        applyFillWidthMatrix();
      }
    }

    /** Scale so width fills the view; taller images keep their top edge at y=0 (bottom crop only). */
    private void applyFillWidthMatrix() {
      Drawable drawable = getDrawable();
      if (drawable == null) return;

      int viewW = getWidth();
      int viewH = getHeight();
      int drawableW = drawable.getIntrinsicWidth();
      int drawableH = drawable.getIntrinsicHeight();
      // This runs before the first layout, and also for drawables without an intrinsic size, which
      // report -1. In these cases the current matrix is kept.
      if (viewW <= 0 || viewH <= 0 || drawableW <= 0 || drawableH <= 0) return;

      // Example: a 600x1000 drawable in a 300x400 view gives a scale of 0.5 and a scaled height of
      // 500. There is no shift, so the bottom 100 px are cropped.
      float scale = (float) viewW / (float) drawableW;
      float scaledH = drawableH * scale;

      Matrix matrix = new Matrix();
      matrix.setScale(scale, scale);
      // A 600x300 drawable in 300x400 scales to a height of 150 and moves down (400-150)/2 = 125.
      // A portrait image that is shorter than the view stays at the top, with empty space below
      // it.
      if (scaledH < viewH && drawableW >= drawableH) {
        // Landscape images shorter than the view are centred vertically.
        matrix.postTranslate(0, (viewH - scaledH) / 2f);
      }
      setImageMatrix(matrix);
    }
  }

  @Override
  public ImageView createView(Context context, String pageUrl) {
    ImageView view = new FillWidthImageView(context);
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    return view;
  }

  @Override
  public void setStyle(ImageView view, String key, String value) {
    // A base key is consumed here and never reaches the image-specific switch. Keys that neither
    // part knows are ignored.
    if (applyBaseStyle(view, key, value, mDensity)) {
      return;
    }
    switch (key) {
      case "scaleType":
        applyScaleType(view, value);
        break;
      case "tintColor":
        applyTintColor(view, value);
        break;
    }
  }

  @Override
  public void updateProps(ImageView view, ImageViewProps props) {
    if (props == null) return;
    applyBaseProps(view, props, mDensity);
    // Null fields leave the current scale type and tint unchanged. They are not reset to defaults.
    if (props.scaleType != null) applyScaleType(view, props.scaleType);
    if (props.tintColor != null) applyTintColor(view, props.tintColor);
  }

  @Override
  public Class<ImageViewProps> getPropsClass() {
    return ImageViewProps.class;
  }

  // ── Helpers ────────────────────────────────────────────────────────────

  private void applyScaleType(ImageView view, String scaleStr) {
    // Any unknown value falls back to FIT_CENTER.
    switch (scaleStr) {
      case SCALE_TYPE_FIT_CENTER:
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        break;
      case SCALE_TYPE_CENTER_CROP:
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        break;
      case SCALE_TYPE_FILL_WIDTH_TOP_CROP:
        // Only the scale type is set here. The actual fill-width matrix is computed by
        // FillWidthImageView's layout, size and drawable hooks.
        view.setScaleType(ImageView.ScaleType.MATRIX);
        break;
      case SCALE_TYPE_FIT_XY:
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        break;
      case SCALE_TYPE_CENTER_INSIDE:
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        break;
      default:
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        break;
    }
  }

  private void applyTintColor(ImageView view, String colorStr) {
    if (colorStr != null && !colorStr.isEmpty()) {
      // SRC_IN keeps the drawable's alpha and replaces its colours with the tint, so the image
      // becomes a single-colour silhouette. A null or empty value removes the tint.
      view.setColorFilter(parseColor(colorStr), PorterDuff.Mode.SRC_IN);
    } else {
      view.clearColorFilter();
    }
  }
}
