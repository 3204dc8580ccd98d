/*
 * Binds a back-button layout whose LinearLayout root is exposed both as the root and as btnBack,
 * with a title text view inside. inflate builds the layout and calls bind. bind needs only one
 * lookup, because the button is the root itself.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

/**
 * 布局文件: layout_back_button.xml
 */
public final class LayoutBackButtonBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * The same object as rootView, so changes through either field act on the same view.
     */
    @NonNull
    public final LinearLayout btnBack;

    @NonNull
    public final TextView tvBackTitle;

    private LayoutBackButtonBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnBack,
                                    @NonNull TextView tvBackTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.tvBackTitle = tvBackTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutBackButtonBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached inflation; no parent is used.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutBackButtonBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
        // The addView below does the attaching and needs a non-null parent when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.layout_back_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutBackButtonBinding bind(@NonNull View rootView) {
        // The root view itself is the back button.
        LinearLayout btnBack = (LinearLayout) rootView;

        // The cast of the root runs before this point, so a root that is not a LinearLayout fails
        // with ClassCastException before any id lookup.
        int id;
        missingId: {
            // tv_back_title is the only id searched, so it is the only name the error can carry.
            id = R.id.tv_back_title;
            TextView tvBackTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvBackTitle == null) {
                break missingId;
            }

            // The root is passed twice: once as rootView and once as btnBack.
            return new LayoutBackButtonBinding((LinearLayout) rootView, btnBack, tvBackTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
