/*
 * Holds the ten child views of one chat-list row as final fields, so callers reach them without id
 * lookups. Both inflate overloads create the layout and hand its top view to bind. bind finds each
 * child by id, checks it, and only then calls the private constructor. Callers may also pass bind
 * a view that was inflated elsewhere.
 */
package ru.tellenor.messenger.databinding;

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

import ru.tellenor.messenger.R;

/**
 * Non-null references to the views of item_chat, one row of the chat list.
 */
public final class ItemChatBinding implements ViewBinding {
  /**
   * Set by casting the view passed to bind, so the top view of item_chat must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivFavIcon;

  @NonNull
  public final ImageView ivListStatus;

  @NonNull
  public final ImageView ivPin;

  @NonNull
  public final View onlineDot;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvPreview;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUnread;

  /**
   * Private, so bind is the only way in, and it calls this only after every lookup has returned a
   * view.
   */
  private ItemChatBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivFavIcon, @NonNull ImageView ivListStatus, @NonNull ImageView ivPin,
      @NonNull View onlineDot, @NonNull TextView tvAvatar, @NonNull TextView tvPreview,
      @NonNull TextView tvTime, @NonNull TextView tvTitle, @NonNull TextView tvUnread) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivFavIcon = ivFavIcon;
    this.ivListStatus = ivListStatus;
    this.ivPin = ivPin;
    this.onlineDot = onlineDot;
    this.tvAvatar = tvAvatar;
    this.tvPreview = tvPreview;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
    this.tvUnread = tvUnread;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the row's own top view rather than the parent, and
    // bind needs that view. When attachment is requested, the view is added afterwards, and then
    // parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.item_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, so a break out of this block leaves id naming the view that
    // was not found. The views are checked in field order and the first gap stops the search. For
    // example, if ivAvatar and ivFavIcon exist but ivListStatus does not, id ends as
    // R.id.ivListStatus and nothing after it is tried.
    missingId: {
      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivFavIcon;
      ImageView ivFavIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivFavIcon == null) {
        break missingId;
      }

      id = R.id.ivListStatus;
      ImageView ivListStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivListStatus == null) {
        break missingId;
      }

      id = R.id.ivPin;
      ImageView ivPin = ViewBindings.findChildViewById(rootView, id);
      if (ivPin == null) {
        break missingId;
      }

      id = R.id.onlineDot;
      View onlineDot = ViewBindings.findChildViewById(rootView, id);
      if (onlineDot == null) {
        break missingId;
      }

      id = R.id.tvAvatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tvPreview;
      TextView tvPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvPreview == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvUnread;
      TextView tvUnread = ViewBindings.findChildViewById(rootView, id);
      if (tvUnread == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout.
      return new ItemChatBinding((LinearLayout) rootView, ivAvatar, ivFavIcon, ivListStatus, ivPin,
          onlineDot, tvAvatar, tvPreview, tvTime, tvTitle, tvUnread);
    }
    // Names the first view found missing, by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // A failed lookup surfaces here as an exception rather than as a null field, so a partly
    // filled binding is never returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
