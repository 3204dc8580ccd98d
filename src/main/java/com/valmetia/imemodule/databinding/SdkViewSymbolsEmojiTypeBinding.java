/*
 * Binds the sdk_view_symbols_emoji_type layout: a LinearLayout root holding two image views and a
 * TabLayout, each located by id in bind. inflate builds the tree and always passes it to bind,
 * which either returns a holder with every view present or throws. The root also appears as
 * llSymbolsEmojiTypeItem, so that field and getRoot return the same view.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.valmetia.imemodule.R;

/** @noinspection unused*/
public final class SdkViewSymbolsEmojiTypeBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
  
    @NonNull
    public final ImageView ivSymbolsEmojiTypeDelete;
  
    @NonNull
    public final ImageView ivSymbolsEmojiTypeReturn;
  
    /**
     * Same object as rootView. It is filled by casting the root in bind rather than by lookup.
     */
    @NonNull
    public final LinearLayout llSymbolsEmojiTypeItem;
  
    @NonNull
    public final TabLayout tabSymbolsEmojiType;
  
    private SdkViewSymbolsEmojiTypeBinding(
                @NonNull LinearLayout rootView,
                            @NonNull ImageView ivSymbolsEmojiTypeDelete,
                            @NonNull ImageView ivSymbolsEmojiTypeReturn,
                            @NonNull LinearLayout llSymbolsEmojiTypeItem,
                            @NonNull TabLayout tabSymbolsEmojiType) {
        this.rootView = rootView;
        this.ivSymbolsEmojiTypeDelete = ivSymbolsEmojiTypeDelete;
        this.ivSymbolsEmojiTypeReturn = ivSymbolsEmojiTypeReturn;
        this.llSymbolsEmojiTypeItem = llSymbolsEmojiTypeItem;
        this.tabSymbolsEmojiType = tabSymbolsEmojiType;
    }
  
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
  
    @NonNull
    public static SdkViewSymbolsEmojiTypeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
  
    @NonNull
    public static SdkViewSymbolsEmojiTypeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so parent supplies only layout parameters. The root is added by
        // hand afterwards, so parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.sdk_view_symbols_emoji_type, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
  
    @NonNull
    public static SdkViewSymbolsEmojiTypeBinding bind(@NonNull View rootView) {
      
        int id;
        // The three lookups run in the order delete, return, tab. The first that finds nothing
        // breaks out with id naming it, and the code below turns it into a NullPointerException
        // such as Missing required view with ID: com.valmetia.imemodule:id/tab_symbols_emoji_type.
        missingId: {
            id = R.id.iv_symbols_emoji_type_delete;
            ImageView ivSymbolsEmojiTypeDelete = ViewBindings.findChildViewById(rootView, id);
            if (ivSymbolsEmojiTypeDelete == null) {
                break missingId;
            }
      
            id = R.id.iv_symbols_emoji_type_return;
            ImageView ivSymbolsEmojiTypeReturn = ViewBindings.findChildViewById(rootView, id);
            if (ivSymbolsEmojiTypeReturn == null) {
                break missingId;
            }
      
            // ViewBindings.findChildViewById searches only below rootView, so the root's own id
            // cannot be found that way; the root is cast instead. This step can never trigger the
            // missing-id exit, though a non-LinearLayout root throws ClassCastException.
            LinearLayout llSymbolsEmojiTypeItem = (LinearLayout) rootView;
      
            id = R.id.tab_symbols_emoji_type;
            TabLayout tabSymbolsEmojiType = ViewBindings.findChildViewById(rootView, id);
            if (tabSymbolsEmojiType == null) {
                break missingId;
            }

            return new SdkViewSymbolsEmojiTypeBinding(
                    (LinearLayout) rootView,
                    ivSymbolsEmojiTypeDelete,
                    ivSymbolsEmojiTypeReturn,
                    llSymbolsEmojiTypeItem,
                    tabSymbolsEmojiType);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
