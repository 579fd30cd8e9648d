package com.taptap.sdk.leaderboard.androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taptap.sdk.leaderboard.androidx.R;

/** View binding of R.layout.leaderboard_view_empty_tips. */
public final class LeaderboardViewEmptyTipsBinding {
  private final LinearLayout rootView;
  public final ImageView ivEmptyIcon;
  public final TextView tvEmptyTitle;
  public final TextView tvEmptyDescription;

  private LeaderboardViewEmptyTipsBinding(LinearLayout rootView) {
    this.rootView = rootView;
    ivEmptyIcon = rootView.findViewById(R.id.iv_empty_icon);
    tvEmptyTitle = rootView.findViewById(R.id.tv_empty_title);
    tvEmptyDescription = rootView.findViewById(R.id.tv_empty_description);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static LeaderboardViewEmptyTipsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.leaderboard_view_empty_tips, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new LeaderboardViewEmptyTipsBinding((LinearLayout) root);
  }
}
