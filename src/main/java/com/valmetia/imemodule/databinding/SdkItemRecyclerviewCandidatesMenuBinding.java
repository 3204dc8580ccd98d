/*
 * Wraps the sdk_item_recyclerview_candidates_menu layout, whose only view is an ImageView. bind
 * casts the supplied root and stores it as both rootView and candidatesMenuItem, so a caller
 * setting an image or listener on candidatesMenuItem is acting on the root itself.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.valmetia.imemodule.R;

public final class SdkItemRecyclerviewCandidatesMenuBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView candidatesMenuItem;

  private SdkItemRecyclerviewCandidatesMenuBinding(@NonNull ImageView rootView,
      @NonNull ImageView candidatesMenuItem) {
    this.rootView = rootView;
    this.candidatesMenuItem = candidatesMenuItem;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkItemRecyclerviewCandidatesMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkItemRecyclerviewCandidatesMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. If attachToParent is true, parent must be non-null for the
    // addView call below.
    View root = inflater.inflate(R.layout.sdk_item_recyclerview_candidates_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkItemRecyclerviewCandidatesMenuBinding bind(@NonNull View rootView) {
    // Since casting null succeeds, this check is the only thing keeping null out of the fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException when the root is not an ImageView.
    ImageView candidatesMenuItem = (ImageView) rootView;

    return new SdkItemRecyclerviewCandidatesMenuBinding((ImageView) rootView, candidatesMenuItem);
  }
}
