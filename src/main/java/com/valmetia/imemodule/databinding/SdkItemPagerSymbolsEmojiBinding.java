/*
 * Wraps the sdk_item_pager_symbols_emoji layout, whose only view is a RecyclerView. bind casts the
 * given root once and stores it both as the root and as emojiGroupRv, so getRoot and emojiGroupRv
 * always return the same list view.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.valmetia.imemodule.R;

public final class SdkItemPagerSymbolsEmojiBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView emojiGroupRv;

  private SdkItemPagerSymbolsEmojiBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView emojiGroupRv) {
    this.rootView = rootView;
    this.emojiGroupRv = emojiGroupRv;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkItemPagerSymbolsEmojiBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach the result.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkItemPagerSymbolsEmojiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done manually below. A null parent combined with attachToParent set to true
    // fails at addView.
    View root = inflater.inflate(R.layout.sdk_item_pager_symbols_emoji, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkItemPagerSymbolsEmojiBinding bind(@NonNull View rootView) {
    // Guards the @NonNull fields, because a null root would otherwise pass both casts unchanged.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a RecyclerView fails here with ClassCastException, since no child search
    // is performed.
    RecyclerView emojiGroupRv = (RecyclerView) rootView;

    return new SdkItemPagerSymbolsEmojiBinding((RecyclerView) rootView, emojiGroupRv);
  }
}
