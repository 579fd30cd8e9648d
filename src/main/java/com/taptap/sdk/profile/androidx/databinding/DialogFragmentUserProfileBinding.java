/*
 * Inflates the profile dialog layout and keeps its RecyclerView, looked up once by id.
 */
package com.taptap.sdk.profile.androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.taptap.sdk.profile.androidx.R;

/** View binding of R.layout.dialog_fragment_user_profile. */
public final class DialogFragmentUserProfileBinding {
  private final FrameLayout rootView;
  public final RecyclerView rcv;

  private DialogFragmentUserProfileBinding(FrameLayout rootView) {
    this.rootView = rootView;
    rcv = rootView.findViewById(R.id.rcv);
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static DialogFragmentUserProfileBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating against parent without attaching gives the root the parent's layout params and
    // leaves attaching to the caller's flag.
    View root = inflater.inflate(R.layout.dialog_fragment_user_profile, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    // The layout's root must be a FrameLayout, or this cast throws.
    return new DialogFragmentUserProfileBinding((FrameLayout) root);
  }
}
