/*
 * Wraps the dialog_redeem_code layout as a LinearLayout root with an EditText for the code and two
 * TextViews for a hint and a result. inflate creates the tree without attaching it, optionally
 * adds it to parent, and then hands it to bind. bind resolves the three children in a fixed order
 * and stops at the first one missing, so a successful binding guarantees every field refers to a
 * real view.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

public final class DialogRedeemCodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etRedeemCode;

  @NonNull
  public final TextView tvRedeemHint;

  @NonNull
  public final TextView tvRedeemResult;

  private DialogRedeemCodeBinding(@NonNull LinearLayout rootView, @NonNull EditText etRedeemCode,
      @NonNull TextView tvRedeemHint, @NonNull TextView tvRedeemResult) {
    this.rootView = rootView;
    this.etRedeemCode = etRedeemCode;
    this.tvRedeemHint = tvRedeemHint;
    this.tvRedeemResult = tvRedeemResult;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRedeemCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container from which to build layout parameters, so
    // the root's layout_ attributes are not applied until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRedeemCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_redeem_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRedeemCodeBinding bind(@NonNull View rootView) {
    int id;
    // Only the first missing ID is reported: the order is code field, hint, result, and id always
    // holds the view being searched for when the break happens.
    missingId: {
      id = R.id.et_redeem_code;
      EditText etRedeemCode = ViewBindings.findChildViewById(rootView, id);
      if (etRedeemCode == null) {
        break missingId;
      }

      id = R.id.tv_redeem_hint;
      TextView tvRedeemHint = ViewBindings.findChildViewById(rootView, id);
      if (tvRedeemHint == null) {
        break missingId;
      }

      id = R.id.tv_redeem_result;
      TextView tvRedeemResult = ViewBindings.findChildViewById(rootView, id);
      if (tvRedeemResult == null) {
        break missingId;
      }

      return new DialogRedeemCodeBinding((LinearLayout) rootView, etRedeemCode, tvRedeemHint,
          tvRedeemResult);
    }
    // getResourceName turns the numeric ID into its package:type/name form so the message names
    // the view rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
