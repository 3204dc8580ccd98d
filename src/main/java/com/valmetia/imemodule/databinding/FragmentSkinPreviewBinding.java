/*
 * Binds the skin preview layout: a LinearLayout root holding an activation button and a
 * placeholder text view. Callers get an instance from inflate, which builds the tree and delegates
 * to bind, or from bind directly on an existing view. bind fails at the first child it cannot
 * find, so a returned binding has both views set.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

/**
 * 布局文件: fragment_skin_preview.xml
 */
public final class FragmentSkinPreviewBinding implements ViewBinding {
    /**
     * Exposed through getRoot as a LinearLayout; bind enforces that type with its cast.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button buttonActivateSkin;

    @NonNull
    public final TextView textSkinPreviewPlaceholder;

    private FragmentSkinPreviewBinding(@NonNull LinearLayout rootView,
                                       @NonNull Button buttonActivateSkin,
                                       @NonNull TextView textSkinPreviewPlaceholder) {
        this.rootView = rootView;
        this.buttonActivateSkin = buttonActivateSkin;
        this.textSkinPreviewPlaceholder = textSkinPreviewPlaceholder;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSkinPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        // Gives a detached tree with no parent, leaving placement of getRoot() to the caller.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSkinPreviewBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent, boolean attachToParent) {
        // The tree is inflated unattached even when attachToParent is true. The addView below does
        // the attaching, so it needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_skin_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSkinPreviewBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        missingId: {
            // button_activate_skin is checked first, so if both views are missing, the error names
            // it rather than the placeholder text.
            id = R.id.button_activate_skin;
            Button buttonActivateSkin = ViewBindings.findChildViewById(rootView, id);
            if (buttonActivateSkin == null) {
                break missingId;
            }

            id = R.id.text_skin_preview_placeholder;
            TextView textSkinPreviewPlaceholder = ViewBindings.findChildViewById(rootView, id);
            if (textSkinPreviewPlaceholder == null) {
                break missingId;
            }

            // Reached only when both lookups returned views. It throws ClassCastException if the
            // root is not a LinearLayout.
            return new FragmentSkinPreviewBinding((LinearLayout) rootView, buttonActivateSkin,
                    textSkinPreviewPlaceholder);
        }
        // getResourceName gives the readable, package-qualified name of the id that stopped the
        // lookups.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
