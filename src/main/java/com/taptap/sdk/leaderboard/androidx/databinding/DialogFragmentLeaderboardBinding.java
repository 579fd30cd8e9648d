/*
 * Inflates the leaderboard dialog layout and looks up its close text and web view container once,
 * so callers use these fields instead of repeated findViewById calls.
 */
package com.taptap.sdk.leaderboard.androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taptap.sdk.leaderboard.androidx.R;

/** View binding of R.layout.dialog_fragment_leaderboard. */
public final class DialogFragmentLeaderboardBinding {
  private final FrameLayout rootView;
  public final TextView leaderboardWebClose;
  public final FrameLayout webViewContainer;

  private DialogFragmentLeaderboardBinding(FrameLayout rootView) {
    this.rootView = rootView;
    leaderboardWebClose = rootView.findViewById(R.id.leaderboard_web_close);
    webViewContainer = rootView.findViewById(R.id.web_view_container);
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static DialogFragmentLeaderboardBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflates unattached so parent still supplies layout params, then adds the view only when
    // asked; parent must then be non-null, and the root must be a FrameLayout for the cast.
    View root = inflater.inflate(R.layout.dialog_fragment_leaderboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new DialogFragmentLeaderboardBinding((FrameLayout) root);
  }
}
