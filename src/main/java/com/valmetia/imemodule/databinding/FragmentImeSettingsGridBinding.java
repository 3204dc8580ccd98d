/*
 * Binds the fragment_ime_settings_grid layout, whose root is itself a RecyclerView. No children
 * are looked up, so bind cannot fail on a missing ID; it only checks for null and casts the root,
 * and settingsRecyclerView and getRoot return the same object.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.valmetia.imemodule.R;

public final class FragmentImeSettingsGridBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView settingsRecyclerView;

  private FragmentImeSettingsGridBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView settingsRecyclerView) {
    this.rootView = rootView;
    this.settingsRecyclerView = settingsRecyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentImeSettingsGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentImeSettingsGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_ime_settings_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentImeSettingsGridBinding bind(@NonNull View rootView) {
    // An explicit null check replaces the per-child lookups of other bindings and throws
    // NullPointerException with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No search is done: the ID named by this field is the root element itself, so the cast throws
    // ClassCastException if the root is not a RecyclerView.
    RecyclerView settingsRecyclerView = (RecyclerView) rootView;

    return new FragmentImeSettingsGridBinding((RecyclerView) rootView, settingsRecyclerView);
  }
}
