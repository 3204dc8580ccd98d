/*
 * Wraps the sdk_item_list_alpha_symbol_noraml layout, whose entire tree is one EmojiTextView. bind
 * does no child lookups: it casts the given view once and stores it as both the root and text1, so
 * the two fields always refer to the same object.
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

public final class SdkItemListAlphaSymbolNoramlBinding implements ViewBinding {
  @NonNull
  private final EmojiTextView rootView;

  @NonNull
  public final EmojiTextView text1;

  private SdkItemListAlphaSymbolNoramlBinding(@NonNull EmojiTextView rootView,
      @NonNull EmojiTextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public EmojiTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkItemListAlphaSymbolNoramlBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach the result.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkItemListAlphaSymbolNoramlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is only added to parent when attachToParent is true, and then parent must not be
    // null.
    View root = inflater.inflate(R.layout.sdk_item_list_alpha_symbol_noraml, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkItemListAlphaSymbolNoramlBinding bind(@NonNull View rootView) {
    // Casting null succeeds in Java, so without this check a null root would produce a binding
    // whose fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is any view type other than EmojiTextView.
    EmojiTextView text1 = (EmojiTextView) rootView;

    return new SdkItemListAlphaSymbolNoramlBinding((EmojiTextView) rootView, text1);
  }
}
