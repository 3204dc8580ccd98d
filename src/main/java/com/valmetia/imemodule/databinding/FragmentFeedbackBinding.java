/*
 * Gives typed access to the fragment_feedback layout: a ConstraintLayout root, a nested
 * ConstraintLayout used as a title bar, an ImageView for closing, a submit Button, a
 * TextInputLayout with its TextInputEditText, and two TextViews for title and description. A
 * fragment typically calls the three-argument inflate with its container and false, then returns
 * getRoot. bind checks that all seven views exist before building the instance, so code reading
 * the entered feedback or wiring the buttons can rely on non-null fields.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.valmetia.imemodule.R;

public final class FragmentFeedbackBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * An ImageView rather than a Button, so it becomes clickable only if the layout or the caller
   * makes it so.
   */
  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final Button btnSubmitFeedback;

  /**
   * The text field is bound separately from tilFeedbackContent: the field is where the entered
   * text is read, while the layout is where hints or error messages are set.
   */
  @NonNull
  public final TextInputEditText etFeedbackContent;

  @NonNull
  public final TextInputLayout tilFeedbackContent;

  /**
   * A second ConstraintLayout distinct from rootView; getRoot returns the outer one, not this.
   */
  @NonNull
  public final ConstraintLayout titleBar;

  @NonNull
  public final TextView tvFeedbackDescription;

  @NonNull
  public final TextView tvFeedbackTitle;

  private FragmentFeedbackBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnClose,
      @NonNull Button btnSubmitFeedback, @NonNull TextInputEditText etFeedbackContent,
      @NonNull TextInputLayout tilFeedbackContent, @NonNull ConstraintLayout titleBar,
      @NonNull TextView tvFeedbackDescription, @NonNull TextView tvFeedbackTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnSubmitFeedback = btnSubmitFeedback;
    this.etFeedbackContent = etFeedbackContent;
    this.tilFeedbackContent = tilFeedbackContent;
    this.titleBar = titleBar;
    this.tvFeedbackDescription = tvFeedbackDescription;
    this.tvFeedbackTitle = tvFeedbackTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false even when attachToParent is true, so the inflater returns the
    // layout's own root; the addView below then does the attaching, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeedbackBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go in alphabetical order by resource name, btn_close through tv_feedback_title, and
    // the first null ends the block with id naming that view.
    missingId: {
      id = R.id.btn_close;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_submit_feedback;
      Button btnSubmitFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitFeedback == null) {
        break missingId;
      }

      id = R.id.et_feedback_content;
      TextInputEditText etFeedbackContent = ViewBindings.findChildViewById(rootView, id);
      if (etFeedbackContent == null) {
        break missingId;
      }

      id = R.id.til_feedback_content;
      // The lookup searches the whole tree below rootView, so tilFeedbackContent is found wherever
      // it is nested.
      TextInputLayout tilFeedbackContent = ViewBindings.findChildViewById(rootView, id);
      if (tilFeedbackContent == null) {
        break missingId;
      }

      id = R.id.title_bar;
      ConstraintLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.tv_feedback_description;
      TextView tvFeedbackDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvFeedbackDescription == null) {
        break missingId;
      }

      id = R.id.tv_feedback_title;
      TextView tvFeedbackTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFeedbackTitle == null) {
        break missingId;
      }

      // The cast requires the outer element of the layout to be a ConstraintLayout; otherwise a
      // ClassCastException is thrown here instead of the missing-ID exception.
      return new FragmentFeedbackBinding((ConstraintLayout) rootView, btnClose, btnSubmitFeedback,
          etFeedbackContent, tilFeedbackContent, titleBar, tvFeedbackDescription, tvFeedbackTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException even though the cause is a view absent from the
    // layout, so callers catching layout errors should expect this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
