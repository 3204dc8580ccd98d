/*
 * Binds the sdk_item_recyclerview_symbols_emoji layout, a RelativeLayout root with two required
 * children: an EmojiTextView and a TextView. The inflate methods build the tree and call bind on
 * its root. bind looks up both children in a fixed order and only constructs the instance once
 * both are found, otherwise it throws with the id of the first absent child.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.emoji2.widget.EmojiTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

public final class SdkItemRecyclerviewSymbolsEmojiBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EmojiTextView gvItem;

  @NonNull
  public final TextView tvSdb;

  private SdkItemRecyclerviewSymbolsEmojiBinding(@NonNull RelativeLayout rootView,
      @NonNull EmojiTextView gvItem, @NonNull TextView tvSdb) {
    this.rootView = rootView;
    this.gvItem = gvItem;
    this.tvSdb = tvSdb;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkItemRecyclerviewSymbolsEmojiBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent, so the root is neither attached nor given parent-derived layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkItemRecyclerviewSymbolsEmojiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent controls only the manual addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.sdk_item_recyclerview_symbols_emoji, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkItemRecyclerviewSymbolsEmojiBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is assigned before each lookup so the exception can name the failing one. If gv_item
      // exists but tv_Sdb does not, id is still tv_Sdb when the break happens.
      id = R.id.gv_item;
      EmojiTextView gvItem = ViewBindings.findChildViewById(rootView, id);
      if (gvItem == null) {
        break missingId;
      }

      id = R.id.tv_Sdb;
      TextView tvSdb = ViewBindings.findChildViewById(rootView, id);
      if (tvSdb == null) {
        break missingId;
      }

      // The root is cast only after both children are found. A non-RelativeLayout root with both
      // children present throws ClassCastException here.
      return new SdkItemRecyclerviewSymbolsEmojiBinding((RelativeLayout) rootView, gvItem, tvSdb);
    }
    // Reached only through a break, and reports the full resource name for id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
