/*
 * Binds the sdk_skb_container layout. Its RelativeLayout root is also exposed as inputView, and it
 * holds a CandidatesBar, an InputViewParent, two container layouts and two holder views that are
 * each wrapped in their own SdkSkbHolderLayoutBinding. The inflate methods build the tree and pass
 * its root to bind. bind finds each required child in a fixed order, creates each nested binding
 * as soon as its view is found, and only then constructs the instance, so a returned object has
 * every reference filled. Any absent child instead ends in an exception naming its id.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;
import com.valmetia.imemodule.keyboard.container.InputViewParent;
import com.valmetia.imemodule.view.CandidatesBar;

public final class SdkSkbContainerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CandidatesBar candidatesBar;

  @NonNull
  public final RelativeLayout inputView;

  @NonNull
  public final LinearLayout ivKeyboardHolder;

  @NonNull
  public final RelativeLayout llInputKeyboardContainer;

  /**
   * Holds a nested binding rather than a View, so the holder's contents are reached through this
   * object.
   */
  @NonNull
  public final SdkSkbHolderLayoutBinding llSkbHolderLayoutLeft;

  @NonNull
  public final SdkSkbHolderLayoutBinding llSkbHolderLayoutRight;

  @NonNull
  public final InputViewParent skbInputKeyboardView;

  private SdkSkbContainerBinding(@NonNull RelativeLayout rootView,
      @NonNull CandidatesBar candidatesBar, @NonNull RelativeLayout inputView,
      @NonNull LinearLayout ivKeyboardHolder, @NonNull RelativeLayout llInputKeyboardContainer,
      @NonNull SdkSkbHolderLayoutBinding llSkbHolderLayoutLeft,
      @NonNull SdkSkbHolderLayoutBinding llSkbHolderLayoutRight,
      @NonNull InputViewParent skbInputKeyboardView) {
    this.rootView = rootView;
    this.candidatesBar = candidatesBar;
    this.inputView = inputView;
    this.ivKeyboardHolder = ivKeyboardHolder;
    this.llInputKeyboardContainer = llInputKeyboardContainer;
    this.llSkbHolderLayoutLeft = llSkbHolderLayoutLeft;
    this.llSkbHolderLayoutRight = llSkbHolderLayoutRight;
    this.skbInputKeyboardView = skbInputKeyboardView;
  }

  /**
   * Returns the same RelativeLayout object that is also stored in inputView.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkSkbContainerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and leaves the tree unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkSkbContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root. addView below does, and it needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.sdk_skb_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkSkbContainerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in this order, and id is updated before each, so the exception names the first
      // absent child. For example, if candidates_bar is found but iv_keyboard_holder is not, the
      // message names iv_keyboard_holder.
      id = R.id.candidates_bar;
      CandidatesBar candidatesBar = ViewBindings.findChildViewById(rootView, id);
      if (candidatesBar == null) {
        break missingId;
      }

      // inputView is the root itself, not a child. The cast throws ClassCastException for a
      // non-RelativeLayout root, and it is only reached once the candidates bar has been found.
      RelativeLayout inputView = (RelativeLayout) rootView;

      id = R.id.iv_keyboard_holder;
      LinearLayout ivKeyboardHolder = ViewBindings.findChildViewById(rootView, id);
      if (ivKeyboardHolder == null) {
        break missingId;
      }

      id = R.id.ll_input_keyboard_container;
      RelativeLayout llInputKeyboardContainer = ViewBindings.findChildViewById(rootView, id);
      if (llInputKeyboardContainer == null) {
        break missingId;
      }

      id = R.id.ll_skb_holder_layout_left;
      // Fetched as a plain View because it is handed straight to the nested binding's bind rather
      // than stored.
      View llSkbHolderLayoutLeft = ViewBindings.findChildViewById(rootView, id);
      if (llSkbHolderLayoutLeft == null) {
        break missingId;
      }
      // Built immediately after its view is found, before the right-hand lookup. Anything raised
      // by the nested bind therefore surfaces ahead of later missing-child checks.
      SdkSkbHolderLayoutBinding binding_llSkbHolderLayoutLeft = SdkSkbHolderLayoutBinding.bind(llSkbHolderLayoutLeft);

      id = R.id.ll_skb_holder_layout_right;
      View llSkbHolderLayoutRight = ViewBindings.findChildViewById(rootView, id);
      if (llSkbHolderLayoutRight == null) {
        break missingId;
      }
      // Mirrors the left side, producing a separate nested binding for the right holder view.
      SdkSkbHolderLayoutBinding binding_llSkbHolderLayoutRight = SdkSkbHolderLayoutBinding.bind(llSkbHolderLayoutRight);

      id = R.id.skb_input_keyboard_view;
      InputViewParent skbInputKeyboardView = ViewBindings.findChildViewById(rootView, id);
      if (skbInputKeyboardView == null) {
        break missingId;
      }

      // The root is cast again here, so the rootView and inputView fields refer to the same
      // object.
      return new SdkSkbContainerBinding((RelativeLayout) rootView, candidatesBar, inputView,
          ivKeyboardHolder, llInputKeyboardContainer, binding_llSkbHolderLayoutLeft,
          binding_llSkbHolderLayoutRight, skbInputKeyboardView);
    }
    // Reached only through a break, when id still holds the child that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
