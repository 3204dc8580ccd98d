/*
 * Gives typed access to a store card: a purchase button, a preview image, a purchase overlay
 * FrameLayout, and price, name and user-count text views under a CardView root. inflate builds the
 * card from item_store_card and hands it to bind. bind resolves six ids in a fixed order and
 * constructs the binding only when every one is found. Otherwise it throws, naming the first
 * missing id.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

/**
 * 布局文件: item_store_card.xml
 */
public final class ItemStoreCardBinding implements ViewBinding {
    /**
     * Exposed by getRoot as a CardView; the cast in bind enforces that type.
     */
    @NonNull
    private final CardView rootView;

    @NonNull
    public final Button buttonPurchase;

    @NonNull
    public final ImageView imageViewSkinPreview;

    /**
     * Bound as a FrameLayout; a view with this id of another type throws ClassCastException in
     * bind.
     */
    @NonNull
    public final FrameLayout layoutPurchaseOverlay;

    @NonNull
    public final TextView textViewPrice;

    @NonNull
    public final TextView textViewSkinName;

    @NonNull
    public final TextView textViewUserCount;

    /**
     * Private, so every instance comes from bind with six non-null children already checked.
     */
    private ItemStoreCardBinding(@NonNull CardView rootView,
                                 @NonNull Button buttonPurchase,
                                 @NonNull ImageView imageViewSkinPreview,
                                 @NonNull FrameLayout layoutPurchaseOverlay,
                                 @NonNull TextView textViewPrice,
                                 @NonNull TextView textViewSkinName,
                                 @NonNull TextView textViewUserCount) {
        this.rootView = rootView;
        this.buttonPurchase = buttonPurchase;
        this.imageViewSkinPreview = imageViewSkinPreview;
        this.layoutPurchaseOverlay = layoutPurchaseOverlay;
        this.textViewPrice = textViewPrice;
        this.textViewSkinName = textViewSkinName;
        this.textViewUserCount = textViewUserCount;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemStoreCardBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent: the card is neither attached nor sized for a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemStoreCardBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent, boolean attachToParent) {
        // The card is inflated unattached. addView below performs the attach, so parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.item_store_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemStoreCardBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        missingId: {
            // Order is button, preview image, overlay, price, name, user count. If the overlay and
            // the price are both missing, id holds layout_purchase_overlay at the break, so only
            // it is reported and the last three are not searched.
            id = R.id.button_purchase;
            Button buttonPurchase = ViewBindings.findChildViewById(rootView, id);
            if (buttonPurchase == null) {
                break missingId;
            }

            id = R.id.imageView_skin_preview;
            ImageView imageViewSkinPreview = ViewBindings.findChildViewById(rootView, id);
            if (imageViewSkinPreview == null) {
                break missingId;
            }

            id = R.id.layout_purchase_overlay;
            FrameLayout layoutPurchaseOverlay = ViewBindings.findChildViewById(rootView, id);
            if (layoutPurchaseOverlay == null) {
                break missingId;
            }

            id = R.id.textView_price;
            TextView textViewPrice = ViewBindings.findChildViewById(rootView, id);
            if (textViewPrice == null) {
                break missingId;
            }

            id = R.id.textView_skin_name;
            TextView textViewSkinName = ViewBindings.findChildViewById(rootView, id);
            if (textViewSkinName == null) {
                break missingId;
            }

            id = R.id.textView_user_count;
            TextView textViewUserCount = ViewBindings.findChildViewById(rootView, id);
            if (textViewUserCount == null) {
                break missingId;
            }

            // All six children are non-null here; a root that is not a CardView throws
            // ClassCastException.
            return new ItemStoreCardBinding((CardView) rootView, buttonPurchase, imageViewSkinPreview,
                    layoutPurchaseOverlay, textViewPrice, textViewSkinName, textViewUserCount);
        }
        // Resolves the failing id to its package-qualified resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
