/*
 * Binds the fragment_preferences_container layout, whose root is a FrameLayout.
 * preferenceContainer is that same root, not a child, so bind only checks for null and casts, and
 * getRoot and preferenceContainer return one object.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.valmetia.imemodule.R;

public final class FragmentPreferencesContainerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout preferenceContainer;

  private FragmentPreferencesContainerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout preferenceContainer) {
    this.rootView = rootView;
    this.preferenceContainer = preferenceContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPreferencesContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPreferencesContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_preferences_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind does no child lookups here, so the only failures possible are a null root or a root of
    // another type.
    return bind(root);
  }

  @NonNull
  public static FragmentPreferencesContainerBinding bind(@NonNull View rootView) {
    // Throws NullPointerException with the message rootView, since there is no child ID to report.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both fields come from this one cast, so anything placed in preferenceContainer becomes a
    // child of the view returned by getRoot.
    FrameLayout preferenceContainer = (FrameLayout) rootView;

    return new FragmentPreferencesContainerBinding((FrameLayout) rootView, preferenceContainer);
  }
}
