/*
 * Wraps the sdk_view_rv_prefix layout, whose root is itself the SwipeRecyclerView. inflate and
 * bind look up no children and expose the root under two names, rootView and rvPrefix.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.valmetia.imemodule.R;
import com.valmetia.imemodule.libs.recyclerview.SwipeRecyclerView;

/** @noinspection unused*/
public final class SdkViewRvPrefixBinding implements ViewBinding {
    @NonNull
    private final SwipeRecyclerView rootView;
  
    @NonNull
    public final SwipeRecyclerView rvPrefix;
  
    private SdkViewRvPrefixBinding(
                @NonNull SwipeRecyclerView rootView,
                            @NonNull SwipeRecyclerView rvPrefix) {
        this.rootView = rootView;
        this.rvPrefix = rvPrefix;
    }
  
    @Override
    @NonNull
    public SwipeRecyclerView getRoot() {
        return rootView;
    }
  
    @NonNull
    public static SdkViewRvPrefixBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
  
    @NonNull
    public static SdkViewRvPrefixBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.sdk_view_rv_prefix, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
  
    @NonNull
    public static SdkViewRvPrefixBinding bind(@NonNull View rootView) {
      
        // With no descendants to find, this explicit check is the only failure path. A null root
        // throws a NullPointerException whose message is rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // rvPrefix and rootView end up as the same object. The cast throws ClassCastException if
        // the layout's root is not a SwipeRecyclerView.
        SwipeRecyclerView rvPrefix = (SwipeRecyclerView) rootView;

        return new SdkViewRvPrefixBinding((SwipeRecyclerView) rootView, rvPrefix);
    }
}
