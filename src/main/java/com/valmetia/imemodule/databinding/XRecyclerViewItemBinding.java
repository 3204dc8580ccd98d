/*
 * Binds the x_recycler_view_item layout: a SwipeMenuLayout root containing a FrameLayout content
 * area and two SwipeMenuView children, found by id and kept in final fields. inflate builds the
 * tree and always routes it through bind. The constructor is private and only bind calls it, so
 * every instance has all three children present.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;
import com.valmetia.imemodule.libs.recyclerview.SwipeMenuLayout;
import com.valmetia.imemodule.libs.recyclerview.SwipeMenuView;

/** @noinspection unused*/
public final class XRecyclerViewItemBinding implements ViewBinding {
    /**
     * Returned by getRoot. It is cast from the inflated root in bind, so the layout's root must be
     * a SwipeMenuLayout, or a ClassCastException follows.
     */
    @NonNull
    private final SwipeMenuLayout rootView;
  
    @NonNull
    public final FrameLayout swipeContent;
  
    @NonNull
    public final SwipeMenuView swipeLeft;
  
    @NonNull
    public final SwipeMenuView swipeRight;
  
    private XRecyclerViewItemBinding(
                @NonNull SwipeMenuLayout rootView,
                            @NonNull FrameLayout swipeContent,
                            @NonNull SwipeMenuView swipeLeft,
                            @NonNull SwipeMenuView swipeRight) {
        this.rootView = rootView;
        this.swipeContent = swipeContent;
        this.swipeLeft = swipeLeft;
        this.swipeRight = swipeRight;
    }
  
    @Override
    @NonNull
    public SwipeMenuLayout getRoot() {
        return rootView;
    }
  
    @NonNull
    public static XRecyclerViewItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
  
    @NonNull
    public static XRecyclerViewItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so parent only contributes layout parameters. Attaching happens by
        // hand afterwards, which requires a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.x_recycler_view_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
  
    @NonNull
    public static XRecyclerViewItemBinding bind(@NonNull View rootView) {
      
        int id;
        // Lookups run content, left, right, and a miss breaks out with id still naming that view.
        // For example, if swipe_left is absent, the message ends in id/swipe_left and swipe_right
        // is never searched.
        missingId: {
            id = R.id.swipe_content;
            FrameLayout swipeContent = ViewBindings.findChildViewById(rootView, id);
            if (swipeContent == null) {
                break missingId;
            }
      
            id = R.id.swipe_left;
            SwipeMenuView swipeLeft = ViewBindings.findChildViewById(rootView, id);
            if (swipeLeft == null) {
                break missingId;
            }
      
            id = R.id.swipe_right;
            SwipeMenuView swipeRight = ViewBindings.findChildViewById(rootView, id);
            if (swipeRight == null) {
                break missingId;
            }

            return new XRecyclerViewItemBinding((SwipeMenuLayout) rootView, swipeContent, swipeLeft, swipeRight);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
