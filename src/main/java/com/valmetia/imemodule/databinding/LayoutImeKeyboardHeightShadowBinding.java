/*
 * Holds typed references to the four required child views of the layout_ime_keyboard_height_shadow
 * layout, whose root is a RelativeLayout, so callers avoid repeated lookups. An instance comes
 * from one of the inflate methods, which build the view tree and hand its root to bind, or from
 * calling bind on a tree that is already inflated. bind resolves every child before the
 * constructor runs, so a returned instance always has all four references set. Otherwise it
 * throws, naming the id of the first child it could not find.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

public final class LayoutImeKeyboardHeightShadowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivKeyboardHeightTop;

  @NonNull
  public final ImageView ivKeyboardMove;

  @NonNull
  public final LinearLayout llKeyboardHeightReset;

  @NonNull
  public final LinearLayout llKeyboardHeightSure;

  private LayoutImeKeyboardHeightShadowBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView ivKeyboardHeightTop, @NonNull ImageView ivKeyboardMove,
      @NonNull LinearLayout llKeyboardHeightReset, @NonNull LinearLayout llKeyboardHeightSure) {
    this.rootView = rootView;
    this.ivKeyboardHeightTop = ivKeyboardHeightTop;
    this.ivKeyboardMove = ivKeyboardMove;
    this.llKeyboardHeightReset = llKeyboardHeightReset;
    this.llKeyboardHeightSure = llKeyboardHeightSure;
  }

  /**
   * Returns the RelativeLayout that bind received, typed narrowly so callers need no cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutImeKeyboardHeightShadowBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is not attached, and its XML layout parameters are not built
    // from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutImeKeyboardHeightShadowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, and parent only supplies layout parameters. Attachment
    // happens through addView below, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.layout_ime_keyboard_height_shadow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutImeKeyboardHeightShadowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before each lookup, so after a break it still holds the id that failed. For
      // example, if iv_keyboard_move is absent, the first lookup succeeds and the exception names
      // iv_keyboard_move.
      id = R.id.iv_keyboard_height_Top;
      ImageView ivKeyboardHeightTop = ViewBindings.findChildViewById(rootView, id);
      if (ivKeyboardHeightTop == null) {
        break missingId;
      }

      id = R.id.iv_keyboard_move;
      ImageView ivKeyboardMove = ViewBindings.findChildViewById(rootView, id);
      if (ivKeyboardMove == null) {
        break missingId;
      }

      id = R.id.ll_keyboard_height_reset;
      LinearLayout llKeyboardHeightReset = ViewBindings.findChildViewById(rootView, id);
      if (llKeyboardHeightReset == null) {
        break missingId;
      }

      id = R.id.ll_keyboard_height_sure;
      LinearLayout llKeyboardHeightSure = ViewBindings.findChildViewById(rootView, id);
      if (llKeyboardHeightSure == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root is not a RelativeLayout. It runs only
      // after all four children have been found.
      return new LayoutImeKeyboardHeightShadowBinding((RelativeLayout) rootView,
          ivKeyboardHeightTop, ivKeyboardMove, llKeyboardHeightReset, llKeyboardHeightSure);
    }
    // Reached only through a break. The message carries the full resource name of the first
    // missing id in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
