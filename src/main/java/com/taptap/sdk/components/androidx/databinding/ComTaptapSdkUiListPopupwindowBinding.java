/*
 * Wraps the list popup layout. Both inflate overloads load the layout and hand its root to bind,
 * which finds the required RecyclerView by id and builds the binding. bind throws if that view is
 * absent.
 */
package com.taptap.sdk.components.androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.taptap.sdk.components.androidx.R;

import androidx.viewbinding.ViewBindings;

public final class ComTaptapSdkUiListPopupwindowBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final RecyclerView comTaptapSdkCommonPopupwindowRecyclerview;

  private ComTaptapSdkUiListPopupwindowBinding(@NonNull CardView rootView,
      @NonNull RecyclerView comTaptapSdkCommonPopupwindowRecyclerview) {
    this.rootView = rootView;
    this.comTaptapSdkCommonPopupwindowRecyclerview = comTaptapSdkCommonPopupwindowRecyclerview;
  }

  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ComTaptapSdkUiListPopupwindowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComTaptapSdkUiListPopupwindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the root takes layout params from parent without being added.
    // Adding happens next, and only when asked, in which case parent must be non-null.
    View root = inflater.inflate(R.layout.com_taptap_sdk_ui_list_popupwindow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComTaptapSdkUiListPopupwindowBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this labeled block with id still holding the id that failed, so
    // the error below can name it.
    missingId: {
      id = R.id.com_taptap_sdk_common_popupwindow_recyclerview;
      RecyclerView comTaptapSdkCommonPopupwindowRecyclerview = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (comTaptapSdkCommonPopupwindowRecyclerview == null) {
        break missingId;
      }

      // The root is cast to CardView, so binding any other root type throws ClassCastException.
      return new ComTaptapSdkUiListPopupwindowBinding((CardView) rootView,
          comTaptapSdkCommonPopupwindowRecyclerview);
    }
    // getResourceName turns the numeric id into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
