/*
 * Wraps the sdk_item_recyclerview_candidates layout, whose whole tree is one EmojiTextView. bind
 * casts the given view once and stores it under two names, rootView and gvItem, so both always
 * point to the same object.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.emoji2.widget.EmojiTextView;
import androidx.viewbinding.ViewBinding;

import com.valmetia.imemodule.R;

public final class SdkItemRecyclerviewCandidatesBinding implements ViewBinding {
  @NonNull
  private final EmojiTextView rootView;

  @NonNull
  public final EmojiTextView gvItem;

  private SdkItemRecyclerviewCandidatesBinding(@NonNull EmojiTextView rootView,
      @NonNull EmojiTextView gvItem) {
    this.rootView = rootView;
    this.gvItem = gvItem;
  }

  @Override
  @NonNull
  public EmojiTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkItemRecyclerviewCandidatesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to derive layout parameters from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkItemRecyclerviewCandidatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater. It happens through addView below, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.sdk_item_recyclerview_candidates, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkItemRecyclerviewCandidatesBinding bind(@NonNull View rootView) {
    // A null root would otherwise slip through the casts and leave gvItem null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root type other than EmojiTextView throws ClassCastException at this cast.
    EmojiTextView gvItem = (EmojiTextView) rootView;

    return new SdkItemRecyclerviewCandidatesBinding((EmojiTextView) rootView, gvItem);
  }
}
