/*
 * Inflates the profile activity layout without a parent and looks up its fragment container and
 * two close buttons once, so callers pass getRoot to the activity and reuse the fields.
 */
package com.taptap.sdk.profile.androidx.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taptap.sdk.profile.androidx.R;

/** View binding of R.layout.activity_user_profile. */
public final class ActivityUserProfileBinding {
  private final FrameLayout rootView;
  public final FrameLayout profileFragmentContainer;
  public final TextView profileLandscapeClose;
  public final TextView profilePortraitClose;

  private ActivityUserProfileBinding(FrameLayout rootView) {
    this.rootView = rootView;
    // findViewById returns null when the layout lacks an id, so a layout without one of these
    // views leaves that field null.
    profileFragmentContainer = rootView.findViewById(R.id.profile_fragment_container);
    profileLandscapeClose = rootView.findViewById(R.id.profile_landscape_close);
    profilePortraitClose = rootView.findViewById(R.id.profile_portrait_close);
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityUserProfileBinding inflate(LayoutInflater inflater) {
    return new ActivityUserProfileBinding(
        (FrameLayout) inflater.inflate(R.layout.activity_user_profile, null, false));
  }
}
