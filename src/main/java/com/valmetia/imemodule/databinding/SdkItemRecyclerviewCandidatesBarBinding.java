/*
 * Wraps the sdk_item_recyclerview_candidates_bar layout, consisting of a single EmojiTextView.
 * bind performs no lookups: it casts the supplied root and keeps it in both rootView and gvItem,
 * so either reference reaches the same text view.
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

public final class SdkItemRecyclerviewCandidatesBarBinding implements ViewBinding {
  @NonNull
  private final EmojiTextView rootView;

  @NonNull
  public final EmojiTextView gvItem;

  private SdkItemRecyclerviewCandidatesBarBinding(@NonNull EmojiTextView rootView,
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
  public static SdkItemRecyclerviewCandidatesBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the view detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkItemRecyclerviewCandidatesBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout parameters here. It must be non-null when attachToParent is
    // true, because addView is then called on it.
    View root = inflater.inflate(R.layout.sdk_item_recyclerview_candidates_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkItemRecyclerviewCandidatesBarBinding bind(@NonNull View rootView) {
    // Casting null would not fail, so this check is what prevents a binding with null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // ClassCastException is thrown here if the root is not an EmojiTextView.
    EmojiTextView gvItem = (EmojiTextView) rootView;

    return new SdkItemRecyclerviewCandidatesBarBinding((EmojiTextView) rootView, gvItem);
  }
}
