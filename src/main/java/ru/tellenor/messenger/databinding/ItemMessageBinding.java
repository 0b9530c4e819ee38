/*
 * Exposes the views of one message row: the bubble, the avatar box, the attachment, reaction and
 * meta containers, and the author, body, reply, forward, edited and time texts. bind is the single
 * place that builds the object; the inflate overloads only produce a root view and forward it
 * there. Fourteen views are found by id under the root and checked one by one. row is not searched
 * for; it is the root view itself, cast to LinearLayout. Any missing child ends in an exception,
 * so every public field is non-null once construction returns.
 */
package ru.tellenor.messenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.tellenor.messenger.R;
import ru.tellenor.messenger.ui.MaxWidthLinearLayout;

/**
 * Non-null references to the views of item_message, one message row of a chat.
 */
public final class ItemMessageBinding implements ViewBinding {
  /**
   * Obtained by casting bind's argument, so item_message must have a LinearLayout as its top view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout avatarBox;

  /**
   * Typed as MaxWidthLinearLayout, so the layout must declare the bubble with that class.
   * Otherwise the assignment from the lookup in bind fails with ClassCastException.
   */
  @NonNull
  public final MaxWidthLinearLayout bubble;

  @NonNull
  public final ImageView ivSenderAvatar;

  @NonNull
  public final ImageView ivStatus;

  @NonNull
  public final LinearLayout llAttachments;

  @NonNull
  public final LinearLayout llReactions;

  @NonNull
  public final LinearLayout metaRow;

  /**
   * Same instance as rootView and getRoot().
   */
  @NonNull
  public final LinearLayout row;

  @NonNull
  public final TextView tvAuthor;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvBody;

  @NonNull
  public final TextView tvEdited;

  @NonNull
  public final TextView tvForward;

  @NonNull
  public final TextView tvReply;

  @NonNull
  public final TextView tvTime;

  /**
   * Private: only bind calls it, after every lookup has passed. rootView and row receive the same
   * reference.
   */
  private ItemMessageBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout avatarBox,
      @NonNull MaxWidthLinearLayout bubble, @NonNull ImageView ivSenderAvatar,
      @NonNull ImageView ivStatus, @NonNull LinearLayout llAttachments,
      @NonNull LinearLayout llReactions, @NonNull LinearLayout metaRow, @NonNull LinearLayout row,
      @NonNull TextView tvAuthor, @NonNull TextView tvAvatar, @NonNull TextView tvBody,
      @NonNull TextView tvEdited, @NonNull TextView tvForward, @NonNull TextView tvReply,
      @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.avatarBox = avatarBox;
    this.bubble = bubble;
    this.ivSenderAvatar = ivSenderAvatar;
    this.ivStatus = ivStatus;
    this.llAttachments = llAttachments;
    this.llReactions = llReactions;
    this.metaRow = metaRow;
    this.row = row;
    this.tvAuthor = tvAuthor;
    this.tvAvatar = tvAvatar;
    this.tvBody = tvBody;
    this.tvEdited = tvEdited;
    this.tvForward = tvForward;
    this.tvReply = tvReply;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the row's top view, which bind casts.
    // Attaching, when requested, is a separate step and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block turns each failed lookup into a jump to the code after it, with id holding
    // the last id tried. The order matters for the message: with bubble missing, avatarBox is
    // found first, the break leaves id as R.id.bubble, and the later views are never searched.
    missingId: {
      id = R.id.avatarBox;
      FrameLayout avatarBox = ViewBindings.findChildViewById(rootView, id);
      if (avatarBox == null) {
        break missingId;
      }

      id = R.id.bubble;
      MaxWidthLinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.ivSenderAvatar;
      ImageView ivSenderAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivSenderAvatar == null) {
        break missingId;
      }

      id = R.id.ivStatus;
      ImageView ivStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivStatus == null) {
        break missingId;
      }

      id = R.id.llAttachments;
      LinearLayout llAttachments = ViewBindings.findChildViewById(rootView, id);
      if (llAttachments == null) {
        break missingId;
      }

      id = R.id.llReactions;
      LinearLayout llReactions = ViewBindings.findChildViewById(rootView, id);
      if (llReactions == null) {
        break missingId;
      }

      id = R.id.metaRow;
      LinearLayout metaRow = ViewBindings.findChildViewById(rootView, id);
      if (metaRow == null) {
        break missingId;
      }

      // The root is cast, not looked up.
      LinearLayout row = (LinearLayout) rootView;

      id = R.id.tvAuthor;
      TextView tvAuthor = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthor == null) {
        break missingId;
      }

      id = R.id.tvAvatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tvBody;
      TextView tvBody = ViewBindings.findChildViewById(rootView, id);
      if (tvBody == null) {
        break missingId;
      }

      id = R.id.tvEdited;
      TextView tvEdited = ViewBindings.findChildViewById(rootView, id);
      if (tvEdited == null) {
        break missingId;
      }

      id = R.id.tvForward;
      TextView tvForward = ViewBindings.findChildViewById(rootView, id);
      if (tvForward == null) {
        break missingId;
      }

      id = R.id.tvReply;
      TextView tvReply = ViewBindings.findChildViewById(rootView, id);
      if (tvReply == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups have returned non-null views.
      return new ItemMessageBinding((LinearLayout) rootView, avatarBox, bubble, ivSenderAvatar,
          ivStatus, llAttachments, llReactions, metaRow, row, tvAuthor, tvAvatar, tvBody, tvEdited,
          tvForward, tvReply, tvTime);
    }
    // Names the first view found missing, by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout edit that drops or renames an id fails on the first bind, with the view's resource
    // name in the message, instead of failing later on a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
