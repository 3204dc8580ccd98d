/*
 * Binds the dialog_skin_purchase layout: a LinearLayout root with cancel and confirm Buttons, a
 * RadioGroup, two RadioButtons, and TextViews for a title and a price. inflate builds the tree and
 * calls bind, which resolves the seven children one at a time and either constructs the binding or
 * throws naming the first ID it could not find. Code using this binding sets texts and listeners
 * through the public fields and shows the root returned by getRoot.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

public final class DialogSkinPurchaseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonConfirm;

  @NonNull
  public final RadioButton radioAlipay;

  /**
   * Kept alongside the two RadioButtons so callers can read the checked button ID from the group
   * and still reach each button directly.
   */
  @NonNull
  public final RadioGroup radioGroupPayment;

  @NonNull
  public final RadioButton radioWechatPay;

  @NonNull
  public final TextView textPurchaseTitle;

  @NonNull
  public final TextView textSkinPrice;

  private DialogSkinPurchaseBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonCancel, @NonNull Button buttonConfirm,
      @NonNull RadioButton radioAlipay, @NonNull RadioGroup radioGroupPayment,
      @NonNull RadioButton radioWechatPay, @NonNull TextView textPurchaseTitle,
      @NonNull TextView textSkinPrice) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonConfirm = buttonConfirm;
    this.radioAlipay = radioAlipay;
    this.radioGroupPayment = radioGroupPayment;
    this.radioWechatPay = radioWechatPay;
    this.textPurchaseTitle = textPurchaseTitle;
    this.textSkinPrice = textSkinPrice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSkinPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSkinPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater; parent is used only for layout parameters, and
    // the attachToParent branch below adds it manually.
    View root = inflater.inflate(R.layout.dialog_skin_purchase, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSkinPurchaseBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets one throw site serve every lookup: any null breaks out, and because
    // id was set just before that lookup it names the missing view.
    missingId: {
      id = R.id.button_cancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.button_confirm;
      Button buttonConfirm = ViewBindings.findChildViewById(rootView, id);
      if (buttonConfirm == null) {
        break missingId;
      }

      id = R.id.radio_alipay;
      // Each RadioButton is searched from the root like every other view, separately from the
      // lookup of radioGroupPayment, so a binding exists only if the group and both buttons are
      // all present.
      RadioButton radioAlipay = ViewBindings.findChildViewById(rootView, id);
      if (radioAlipay == null) {
        break missingId;
      }

      id = R.id.radio_group_payment;
      RadioGroup radioGroupPayment = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupPayment == null) {
        break missingId;
      }

      id = R.id.radio_wechat_pay;
      RadioButton radioWechatPay = ViewBindings.findChildViewById(rootView, id);
      if (radioWechatPay == null) {
        break missingId;
      }

      id = R.id.text_purchase_title;
      TextView textPurchaseTitle = ViewBindings.findChildViewById(rootView, id);
      if (textPurchaseTitle == null) {
        break missingId;
      }

      id = R.id.text_skin_price;
      TextView textSkinPrice = ViewBindings.findChildViewById(rootView, id);
      if (textSkinPrice == null) {
        break missingId;
      }

      // Arguments follow the constructor order rather than lookup order; the cast requires the
      // layout's root to be a LinearLayout.
      return new DialogSkinPurchaseBinding((LinearLayout) rootView, buttonCancel, buttonConfirm,
          radioAlipay, radioGroupPayment, radioWechatPay, textPurchaseTitle, textSkinPrice);
    }
    // For example, if the group is present but the second radio button is not, id holds that
    // button's ID and the message gives its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
