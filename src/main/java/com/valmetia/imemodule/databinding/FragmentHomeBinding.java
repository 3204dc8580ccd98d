/*
 * Binds the fragment_home layout: a ConstraintLayout root holding a SwipeRefreshLayout, a
 * RecyclerView, a ProgressBar and a TextView, all named for an announcements list. inflate creates
 * the tree and passes it to bind, which requires all four views and throws naming the first absent
 * one. Callers switch among the list, progress and error views and handle refresh through these
 * fields.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView announcementsErrorText;

  @NonNull
  public final ProgressBar announcementsProgressBar;

  @NonNull
  public final RecyclerView announcementsRecyclerView;

  /**
   * Looked up by ID under the root like the other three, so the binding does not depend on where
   * the list and the refresh layout are nested.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  private FragmentHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView announcementsErrorText, @NonNull ProgressBar announcementsProgressBar,
      @NonNull RecyclerView announcementsRecyclerView,
      @NonNull SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView = rootView;
    this.announcementsErrorText = announcementsErrorText;
    this.announcementsProgressBar = announcementsProgressBar;
    this.announcementsRecyclerView = announcementsRecyclerView;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root keeps no layout parameters from a container until the caller
    // adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself; attachToParent only controls the addView that
    // follows.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    // Order is error text, progress bar, list, refresh layout; id tracks the current lookup, so if
    // both the list and the refresh layout are missing, only the list's ID is reported.
    missingId: {
      id = R.id.announcements_error_text;
      TextView announcementsErrorText = ViewBindings.findChildViewById(rootView, id);
      if (announcementsErrorText == null) {
        break missingId;
      }

      id = R.id.announcements_progress_bar;
      ProgressBar announcementsProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (announcementsProgressBar == null) {
        break missingId;
      }

      id = R.id.announcements_recycler_view;
      RecyclerView announcementsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (announcementsRecyclerView == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_layout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      // A non-ConstraintLayout root causes a ClassCastException here, after all four children were
      // found.
      return new FragmentHomeBinding((ConstraintLayout) rootView, announcementsErrorText,
          announcementsProgressBar, announcementsRecyclerView, swipeRefreshLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName supplies the readable ID name in the thrown message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
