/*
 * Builds the "linear" container as a LinearLayout that starts horizontal with centre-vertical
 * gravity. Style keys and prop objects are applied through the BaseViewManager helpers first.
 * After that, only orientation, gravity and, for props only, clipChildren are handled here.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * IView manager for {@code <linear>} elements — horizontal layout container.
 * <p>
 * Corresponds to the {@code <linear>} IView type. A specialized container
 * that defaults to horizontal orientation with vertical center gravity.
 */
public class LinearContainerViewManager extends BaseViewManager<LinearLayout, ContainerViewProps> {

  public static final String NAME = "linear";
  public static final int VIEW_TYPE = 103;

  /**
   * Read once from the constructor's context and passed to the base style and prop helpers.
   */
  private final float mDensity;

  public LinearContainerViewManager(Context context) {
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

  @Override
  public LinearLayout createView(Context context, String pageUrl) {
    LinearLayout view = new LinearLayout(context);
    view.setOrientation(LinearLayout.HORIZONTAL);
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
  }

  @Override
  public void setStyle(LinearLayout view, String key, String value) {
    if (applyBaseStyle(view, key, value, mDensity)) return;
    switch (key) {
      case "orientation":
        // Any value other than "vertical", including typos, gives horizontal.
        view.setOrientation("vertical".equals(value) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        break;
      case "gravity":
        // A gravity set here replaces the default CENTER_VERTICAL completely, so "start" loses the
        // vertical centring.
        view.setGravity(parseGravity(value));
        break;
    }
  }

  @Override
  public void updateProps(LinearLayout view, ContainerViewProps props) {
    if (props == null) return;
    applyBaseProps(view, props, mDensity);
    if (props.orientation != null) {
      view.setOrientation("vertical".equals(props.orientation) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }
    if (props.gravity != null) view.setGravity(parseGravity(props.gravity));
    // One flag controls both clipping settings, so children are clipped at the padding edge or not
    // at all.
    if (props.clipChildren != null) {
      view.setClipChildren(props.clipChildren);
      view.setClipToPadding(props.clipChildren);
    }
  }

  @Override
  public Class<ContainerViewProps> getPropsClass() {
    return ContainerViewProps.class;
  }

  // ── Gravity parser ───────────────────────────────────────────────────────

  private int parseGravity(String value) {
    // "left" and "start" both map to START, and "right" and "end" to END. Unknown values such as
    // "top" fall back to START.
    switch (value) {
      case "center":            return Gravity.CENTER;
      case "center_vertical":   return Gravity.CENTER_VERTICAL;
      case "center_horizontal": return Gravity.CENTER_HORIZONTAL;
      case "start":
      case "left":              return Gravity.START;
      case "end":
      case "right":             return Gravity.END;
      case "bottom":            return Gravity.BOTTOM;
      default:                  return Gravity.START;
    }
  }
}
