/*
 * Holds typed references to the views of the setup screen: an action button, an icon and two text
 * views under a ConstraintLayout root. Both inflate methods build the view tree and pass it to
 * bind. bind looks up each required child by id and stops at the first one it cannot find. When
 * all four are found, it passes them to the private constructor, so a binding always holds four
 * non-null views.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

/**
 * 布局文件: fragment_setup.xml
 */
public final class FragmentSetupBinding implements ViewBinding {
    /**
     * getRoot returns this field with its ConstraintLayout type, which the cast in bind
     * guarantees.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button actionButton;

    @NonNull
    public final ImageView doneIcon;

    @NonNull
    public final TextView doneText;

    @NonNull
    public final TextView hintText;

    private FragmentSetupBinding(@NonNull ConstraintLayout rootView,
                                 @NonNull Button actionButton,
                                 @NonNull ImageView doneIcon,
                                 @NonNull TextView doneText,
                                 @NonNull TextView hintText) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.doneIcon = doneIcon;
        this.doneText = doneText;
        this.hintText = hintText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSetupBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, nothing is attached, so the caller must add getRoot() to a container
        // itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSetupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while attaching nothing lets the inflater size the root for that
        // container. The attach is done separately below, so parent must be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_setup, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSetupBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        missingId: {
            // Because id is set before each lookup, a failure reports the first missing view. If
            // done_icon is absent, the error names done_icon, and done_text and hint_text are
            // never searched.
            id = R.id.action_button;
            Button actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = R.id.done_icon;
            ImageView doneIcon = ViewBindings.findChildViewById(rootView, id);
            if (doneIcon == null) {
                break missingId;
            }

            id = R.id.done_text;
            TextView doneText = ViewBindings.findChildViewById(rootView, id);
            if (doneText == null) {
                break missingId;
            }

            id = R.id.hint_text;
            TextView hintText = ViewBindings.findChildViewById(rootView, id);
            if (hintText == null) {
                break missingId;
            }

            // Reached only after all four lookups succeed. A root that is not a ConstraintLayout
            // throws ClassCastException here.
            return new FragmentSetupBinding((ConstraintLayout) rootView, actionButton, doneIcon,
                    doneText, hintText);
        }
        // Runs only on the failure path. It turns the int id into its package-qualified resource
        // name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
