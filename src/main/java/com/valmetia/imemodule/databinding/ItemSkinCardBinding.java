/*
 * Binds a skin card: a name text view and a preview image under a CardView root. inflate builds
 * the card and passes it to bind. bind finds both children by id before constructing the binding,
 * and throws for the first one missing.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

/**
 * 布局文件: item_skin_card.xml
 */
public final class ItemSkinCardBinding implements ViewBinding {
    /**
     * Typed as CardView; bind's cast makes any other root type fail with ClassCastException.
     */
    @NonNull
    private final CardView rootView;

    @NonNull
    public final TextView skinName;

    @NonNull
    public final ImageView skinPreview;

    private ItemSkinCardBinding(@NonNull CardView rootView, @NonNull TextView skinName,
                                @NonNull ImageView skinPreview) {
        this.rootView = rootView;
        this.skinName = skinName;
        this.skinPreview = skinPreview;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSkinCardBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the card is left detached for the caller to place.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSkinCardBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches by itself; addView below does it, and needs a non-null parent
        // when attachToParent is true.
        View root = inflater.inflate(R.layout.item_skin_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSkinCardBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        missingId: {
            // skin_name is searched before skin_preview. With both missing, the error names
            // skin_name and skin_preview is never looked up.
            id = R.id.skin_name;
            TextView skinName = ViewBindings.findChildViewById(rootView, id);
            if (skinName == null) {
                break missingId;
            }

            id = R.id.skin_preview;
            ImageView skinPreview = ViewBindings.findChildViewById(rootView, id);
            if (skinPreview == null) {
                break missingId;
            }

            // Only reached when both lookups returned views.
            return new ItemSkinCardBinding((CardView) rootView, skinName, skinPreview);
        }
        // getResourceName gives the readable name of the id that failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
