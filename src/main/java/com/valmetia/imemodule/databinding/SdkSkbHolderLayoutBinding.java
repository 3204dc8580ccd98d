/*
 * Binds the sdk_skb_holder_layout layout to typed view references. inflate builds the view tree
 * and passes its root to bind. bind looks up the two image buttons by id and stores them, along
 * with the root cast to LinearLayout, in a holder whose fields are final. Callers reach the
 * buttons through the public fields.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

/** @noinspection unused*/
public final class SdkSkbHolderLayoutBinding implements ViewBinding {
    /**
     * Returned by getRoot. The cast in bind requires the layout's root to be a LinearLayout, or it
     * throws ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;
  
    @NonNull
    public final ImageButton ibHolderOneHandLeft;
  
    @NonNull
    public final ImageButton ibHolderOneHandNone;
  
    private SdkSkbHolderLayoutBinding(
                @NonNull LinearLayout rootView,
                            @NonNull ImageButton ibHolderOneHandLeft,
                            @NonNull ImageButton ibHolderOneHandNone) {
        this.rootView = rootView;
        this.ibHolderOneHandLeft = ibHolderOneHandLeft;
        this.ibHolderOneHandNone = ibHolderOneHandNone;
    }
  
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
  
    @NonNull
    public static SdkSkbHolderLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
  
    @NonNull
    public static SdkSkbHolderLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false still lets parent supply the root's layout parameters.
        // Attaching is done by hand, and only when asked, so parent must be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.sdk_skb_holder_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
  
    @NonNull
    public static SdkSkbHolderLayoutBinding bind(@NonNull View rootView) {
      
        // id always holds the last id tried, so a failed lookup is reported under that id. For
        // example, if only ib_holder_one_hand_none is absent, the message names that entry, and
        // the left button lookup has already succeeded.
        int id;
        missingId: {
            id = R.id.ib_holder_one_hand_left;
            ImageButton ibHolderOneHandLeft = ViewBindings.findChildViewById(rootView, id);
            if (ibHolderOneHandLeft == null) {
                break missingId;
            }
      
            id = R.id.ib_holder_one_hand_none;
            ImageButton ibHolderOneHandNone = ViewBindings.findChildViewById(rootView, id);
            if (ibHolderOneHandNone == null) {
                break missingId;
            }

            return new SdkSkbHolderLayoutBinding((LinearLayout) rootView, ibHolderOneHandLeft, ibHolderOneHandNone);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
