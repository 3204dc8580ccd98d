/*
 * Binds a message list row: title, preview and time text views plus an unread indicator, under a
 * ConstraintLayout root. inflate creates the tree, optionally adds it to a parent, then calls
 * bind. bind fetches four children by id and builds the binding, or throws for the first missing
 * id. The fields are final and are set once, by the private constructor.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

/**
 * 布局文件: item_message.xml
 */
public final class ItemMessageBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView tvMessagePreview;

    @NonNull
    public final TextView tvMessageTime;

    @NonNull
    public final TextView tvMessageTitle;

    /**
     * Declared as a plain View, so a view of any type with this id satisfies bind; only its
     * presence is checked.
     */
    @NonNull
    public final View unreadIndicator;

    private ItemMessageBinding(@NonNull ConstraintLayout rootView,
                               @NonNull TextView tvMessagePreview,
                               @NonNull TextView tvMessageTime,
                               @NonNull TextView tvMessageTitle,
                               @NonNull View unreadIndicator) {
        this.rootView = rootView;
        this.tvMessagePreview = tvMessagePreview;
        this.tvMessageTime = tvMessageTime;
        this.tvMessageTitle = tvMessageTitle;
        this.unreadIndicator = unreadIndicator;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
        // Gives a detached row; the caller is responsible for adding getRoot() to a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent, boolean attachToParent) {
        // The tree is inflated without attaching. If attachToParent is true, parent must be
        // non-null, because addView is called on it below.
        View root = inflater.inflate(R.layout.item_message, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMessageBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        missingId: {
            // Lookup order is preview, time, title, indicator. If time and title are both missing,
            // only tv_message_time appears in the error, since the search stops there.
            id = R.id.tv_message_preview;
            TextView tvMessagePreview = ViewBindings.findChildViewById(rootView, id);
            if (tvMessagePreview == null) {
                break missingId;
            }

            id = R.id.tv_message_time;
            TextView tvMessageTime = ViewBindings.findChildViewById(rootView, id);
            if (tvMessageTime == null) {
                break missingId;
            }

            id = R.id.tv_message_title;
            TextView tvMessageTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvMessageTitle == null) {
                break missingId;
            }

            id = R.id.unread_indicator;
            View unreadIndicator = ViewBindings.findChildViewById(rootView, id);
            if (unreadIndicator == null) {
                break missingId;
            }

            // A root that is not a ConstraintLayout throws ClassCastException here, after all four
            // lookups.
            return new ItemMessageBinding((ConstraintLayout) rootView, tvMessagePreview,
                    tvMessageTime, tvMessageTitle, unreadIndicator);
        }
        // Converts the failing int id into its resource name for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
