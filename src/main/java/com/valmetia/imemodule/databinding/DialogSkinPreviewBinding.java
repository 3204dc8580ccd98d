/*
 * Binds the dialog_skin_preview layout: a ConstraintLayout root holding four ImageButtons, a
 * CardView, a ViewPager2, a TextView for status and two LinearLayouts, one named for page
 * indicators and one for a group of buttons. The two inflate overloads create the tree and defer
 * to bind, which searches the tree for each of the nine views by ID. If any lookup returns null,
 * bind stops and throws with that view's resource name; otherwise it passes all nine views to the
 * private constructor. Callers then read the public fields directly and reach the whole dialog
 * through getRoot.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.valmetia.imemodule.R;

public final class DialogSkinPreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton buttonApply;

  @NonNull
  public final ImageButton buttonClose;

  @NonNull
  public final ImageButton buttonPurchase;

  @NonNull
  public final ImageButton buttonTrial;

  @NonNull
  public final CardView cardViewPreview;

  /**
   * A plain LinearLayout reference; what it contains is decided by code that uses this binding,
   * not by bind.
   */
  @NonNull
  public final LinearLayout pageIndicators;

  @NonNull
  public final TextView textSkinStatus;

  /**
   * Held as a LinearLayout so its visibility or children can be changed as a group; bind only
   * requires that it exists.
   */
  @NonNull
  public final LinearLayout unpurchasedButtonsContainer;

  @NonNull
  public final ViewPager2 viewPagerPreview;

  private DialogSkinPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton buttonApply, @NonNull ImageButton buttonClose,
      @NonNull ImageButton buttonPurchase, @NonNull ImageButton buttonTrial,
      @NonNull CardView cardViewPreview, @NonNull LinearLayout pageIndicators,
      @NonNull TextView textSkinStatus, @NonNull LinearLayout unpurchasedButtonsContainer,
      @NonNull ViewPager2 viewPagerPreview) {
    this.rootView = rootView;
    this.buttonApply = buttonApply;
    this.buttonClose = buttonClose;
    this.buttonPurchase = buttonPurchase;
    this.buttonTrial = buttonTrial;
    this.cardViewPreview = cardViewPreview;
    this.pageIndicators = pageIndicators;
    this.textSkinStatus = textSkinStatus;
    this.unpurchasedButtonsContainer = unpurchasedButtonsContainer;
    this.viewPagerPreview = viewPagerPreview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSkinPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument form with no parent and no attachment, leaving the caller
    // to add the returned root to a window or container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSkinPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater use parent's layout parameters for the
    // root without adding it yet; the explicit addView below does the attaching, so a true flag
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_skin_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSkinPreviewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in alphabetical order of resource name, from button_apply to viewPager_preview;
    // id is set before each one, so when several views are missing only the first in this order is
    // reported.
    missingId: {
      id = R.id.button_apply;
      ImageButton buttonApply = ViewBindings.findChildViewById(rootView, id);
      if (buttonApply == null) {
        break missingId;
      }

      id = R.id.button_close;
      ImageButton buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.button_purchase;
      ImageButton buttonPurchase = ViewBindings.findChildViewById(rootView, id);
      if (buttonPurchase == null) {
        break missingId;
      }

      id = R.id.button_trial;
      ImageButton buttonTrial = ViewBindings.findChildViewById(rootView, id);
      if (buttonTrial == null) {
        break missingId;
      }

      id = R.id.cardView_preview;
      // findChildViewById returns the matching view typed as the declared variable, so a view with
      // this ID but a different class would fail with a ClassCastException rather than a null.
      CardView cardViewPreview = ViewBindings.findChildViewById(rootView, id);
      if (cardViewPreview == null) {
        break missingId;
      }

      id = R.id.page_indicators;
      LinearLayout pageIndicators = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicators == null) {
        break missingId;
      }

      id = R.id.text_skin_status;
      TextView textSkinStatus = ViewBindings.findChildViewById(rootView, id);
      if (textSkinStatus == null) {
        break missingId;
      }

      id = R.id.unpurchased_buttons_container;
      LinearLayout unpurchasedButtonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (unpurchasedButtonsContainer == null) {
        break missingId;
      }

      id = R.id.viewPager_preview;
      ViewPager2 viewPagerPreview = ViewBindings.findChildViewById(rootView, id);
      if (viewPagerPreview == null) {
        break missingId;
      }

      // The root itself is cast to ConstraintLayout here, so a layout whose top element has
      // another type throws at this point even if all nine children were found.
      return new DialogSkinPreviewBinding((ConstraintLayout) rootView, buttonApply, buttonClose,
          buttonPurchase, buttonTrial, cardViewPreview, pageIndicators, textSkinStatus,
          unpurchasedButtonsContainer, viewPagerPreview);
    }
    // Reached only through a break, so id is the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
