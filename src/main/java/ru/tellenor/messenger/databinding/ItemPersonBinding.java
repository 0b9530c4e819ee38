/*
 * Binds one contact-list entry whose LinearLayout root holds a checkbox, two images, three texts
 * and a plain View named vOnline. Callers can either inflate, which creates the layout and
 * forwards its top view to bind, or call bind on an existing view. bind looks up all seven
 * children by id and builds the object only when none is missing.
 */
package ru.tellenor.messenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.tellenor.messenger.R;

/**
 * Non-null references to the views of item_person, one person of a contact list.
 */
public final class ItemPersonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * cbSelect is looked up first, so a layout lacking it reports cbSelect even if other ids are
   * also missing.
   */
  @NonNull
  public final CheckBox cbSelect;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivChevron;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPosition;

  /**
   * Typed as a plain View, so a view of any class with this id satisfies the lookup.
   */
  @NonNull
  public final View vOnline;

  private ItemPersonBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cbSelect,
      @NonNull ImageView ivAvatar, @NonNull ImageView ivChevron, @NonNull TextView tvAvatar,
      @NonNull TextView tvName, @NonNull TextView tvPosition, @NonNull View vOnline) {
    this.rootView = rootView;
    this.cbSelect = cbSelect;
    this.ivAvatar = ivAvatar;
    this.ivChevron = ivChevron;
    this.tvAvatar = tvAvatar;
    this.tvName = tvName;
    this.tvPosition = tvPosition;
    this.vOnline = vOnline;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPersonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPersonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate returns the entry's top view rather than the parent only because attachToRoot is
    // false here. addView then attaches it if asked, and that requires a non-null parent.
    View root = inflater.inflate(R.layout.item_person, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPersonBinding bind(@NonNull View rootView) {
    int id;
    // Assigning id before each lookup lets the throw after the block name the culprit. The checks
    // run cbSelect, ivAvatar, ivChevron, tvAvatar, tvName, tvPosition, vOnline and stop at the
    // first null.
    missingId: {
      id = R.id.cbSelect;
      CheckBox cbSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbSelect == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivChevron;
      ImageView ivChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivChevron == null) {
        break missingId;
      }

      id = R.id.tvAvatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvPosition;
      TextView tvPosition = ViewBindings.findChildViewById(rootView, id);
      if (tvPosition == null) {
        break missingId;
      }

      id = R.id.vOnline;
      View vOnline = ViewBindings.findChildViewById(rootView, id);
      if (vOnline == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if bind receives a root that is not a LinearLayout.
      return new ItemPersonBinding((LinearLayout) rootView, cbSelect, ivAvatar, ivChevron, tvAvatar,
          tvName, tvPosition, vOnline);
    }
    // Names the first view found missing, by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
