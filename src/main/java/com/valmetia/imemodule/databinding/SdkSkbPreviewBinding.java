/*
 * Binds the sdk_skb_preview layout to typed references: the root, cast to RelativeLayout, plus a
 * CandidatesBar and an InputViewParent found by id. Both inflate overloads build the tree and
 * always route it through bind, so every holder passes the same checks. The holder keeps the views
 * in final fields, and getRoot returns the RelativeLayout.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;
import com.valmetia.imemodule.keyboard.container.InputViewParent;
import com.valmetia.imemodule.view.CandidatesBar;

/** @noinspection unused*/
public final class SdkSkbPreviewBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;
  
    @NonNull
    public final CandidatesBar candidatesBar;
  
    @NonNull
    public final InputViewParent skbInputKeyboardView;
  
    private SdkSkbPreviewBinding(
                @NonNull RelativeLayout rootView,
                            @NonNull CandidatesBar candidatesBar,
                            @NonNull InputViewParent skbInputKeyboardView) {
        this.rootView = rootView;
        this.candidatesBar = candidatesBar;
        this.skbInputKeyboardView = skbInputKeyboardView;
    }
  
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }
  
    @NonNull
    public static SdkSkbPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
  
    @NonNull
    public static SdkSkbPreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so parent only supplies layout parameters. The root is added by
        // hand below, which means parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.sdk_skb_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
  
    @NonNull
    public static SdkSkbPreviewBinding bind(@NonNull View rootView) {
      
        int id;
        // The labeled block is an early exit: the first failed lookup breaks out with id still
        // set, and the code after the block turns that id into a readable name for the exception.
        // Lookups run in field order, so candidates_bar is reported ahead of
        // skb_input_keyboard_view when both are missing.
        missingId: {
            id = R.id.candidates_bar;
            CandidatesBar candidatesBar = ViewBindings.findChildViewById(rootView, id);
            if (candidatesBar == null) {
                break missingId;
            }
      
            id = R.id.skb_input_keyboard_view;
            InputViewParent skbInputKeyboardView = ViewBindings.findChildViewById(rootView, id);
            if (skbInputKeyboardView == null) {
                break missingId;
            }

            return new SdkSkbPreviewBinding((RelativeLayout) rootView, candidatesBar, skbInputKeyboardView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
