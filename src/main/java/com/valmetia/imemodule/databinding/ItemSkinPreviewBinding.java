/*
 * Wraps a FrameLayout root holding a single preview image. inflate builds the tree and bind
 * requires that one image, throwing with its resource name if it is absent.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

/**
 * 布局文件: item_skin_preview.xml
 */
public final class ItemSkinPreviewBinding implements ViewBinding {
    /**
     * getRoot returns this as a FrameLayout, the type that bind casts to.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView imageViewPreviewItem;

    private ItemSkinPreviewBinding(@NonNull FrameLayout rootView,
                                   @NonNull ImageView imageViewPreviewItem) {
        this.rootView = rootView;
        this.imageViewPreviewItem = imageViewPreviewItem;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSkinPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached inflation; the caller adds getRoot() to a container if needed.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSkinPreviewBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching happens only through the addView below, which requires a non-null parent when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.item_skin_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSkinPreviewBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        missingId: {
            // With a single lookup, a failure always names imageView_preview_item.
            id = R.id.imageView_preview_item;
            ImageView imageViewPreviewItem = ViewBindings.findChildViewById(rootView, id);
            if (imageViewPreviewItem == null) {
                break missingId;
            }

            // A root that is not a FrameLayout throws ClassCastException here, after the image was
            // found.
            return new ItemSkinPreviewBinding((FrameLayout) rootView, imageViewPreviewItem);
        }
        // The resource name is resolved only when the image is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
