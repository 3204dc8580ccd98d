/*
 * Wraps the message_notification_bubble layout, whose root LinearLayout also serves as the bubble
 * field, along with an icon and a text view found beneath it. The inflate methods produce the tree
 * and pass its root to bind. bind checks the two children in order and either returns a fully
 * filled instance or throws with the id of the first one that is absent.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

public final class MessageNotificationBubbleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView, exposed under its own name, because bind assigns both from the one
   * root view.
   */
  @NonNull
  public final LinearLayout messageNotificationBubble;

  @NonNull
  public final ImageView messageNotificationIcon;

  @NonNull
  public final TextView messageNotificationText;

  private MessageNotificationBubbleBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout messageNotificationBubble,
      @NonNull ImageView messageNotificationIcon, @NonNull TextView messageNotificationText) {
    this.rootView = rootView;
    this.messageNotificationBubble = messageNotificationBubble;
    this.messageNotificationIcon = messageNotificationIcon;
    this.messageNotificationText = messageNotificationText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageNotificationBubbleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageNotificationBubbleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, and attachment is done by addView below. That call needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.message_notification_bubble, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageNotificationBubbleBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast before any lookup. A root that is not a LinearLayout therefore fails with
      // ClassCastException, not with the missing-view message.
      LinearLayout messageNotificationBubble = (LinearLayout) rootView;

      id = R.id.message_notification_icon;
      ImageView messageNotificationIcon = ViewBindings.findChildViewById(rootView, id);
      if (messageNotificationIcon == null) {
        break missingId;
      }

      id = R.id.message_notification_text;
      TextView messageNotificationText = ViewBindings.findChildViewById(rootView, id);
      if (messageNotificationText == null) {
        break missingId;
      }

      return new MessageNotificationBubbleBinding((LinearLayout) rootView,
          messageNotificationBubble, messageNotificationIcon, messageNotificationText);
    }
    // id holds the last value assigned before the break, which is either the icon id or the text
    // id that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
