/*
 * Binds the views of the activity_info layout to typed final fields. The inflate overloads inflate
 * that layout, optionally attach it to a parent, and pass the root to bind. bind resolves eight
 * child views by id in order and either builds the binding through the private constructor or
 * throws naming the first id it could not find. The public root field is not looked up; it is the
 * root view itself.
 */
package ru.tellenor.messenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import ru.tellenor.messenger.R;

public final class ActivityInfoBinding implements ViewBinding {
  /**
   * Same object as the public root field; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final MaterialButton btnInvite;

  @NonNull
  public final ImageView ivChatAvatar;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final RecyclerView rvInfo;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final TextView tvChatAvatar;

  @NonNull
  public final TextView tvTitle;

  /**
   * Parameter order must match the constructor call in bind. ImageView, TextView and LinearLayout
   * each appear more than once, so swapped arguments would compile.
   */
  private ActivityInfoBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull MaterialButton btnInvite, @NonNull ImageView ivChatAvatar,
      @NonNull ProgressBar progress, @NonNull LinearLayout root, @NonNull RecyclerView rvInfo,
      @NonNull TabLayout tabs, @NonNull TextView tvChatAvatar, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnInvite = btnInvite;
    this.ivChatAvatar = ivChatAvatar;
    this.progress = progress;
    this.root = root;
    this.rvInfo = rvInfo;
    this.tabs = tabs;
    this.tvChatAvatar = tvChatAvatar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout's own root rather than
    // parent. Passing parent still gives that root layout parameters built for the container.
    View root = inflater.inflate(R.layout.activity_info, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInfoBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks to the throw below. Only reaching the return statement means all
    // eight views were found.
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnInvite;
      MaterialButton btnInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnInvite == null) {
        break missingId;
      }

      id = R.id.ivChatAvatar;
      ImageView ivChatAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivChatAvatar == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // A cast rather than a lookup; a root of another class throws ClassCastException here
      // instead of the missing-view error.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.rvInfo;
      RecyclerView rvInfo = ViewBindings.findChildViewById(rootView, id);
      if (rvInfo == null) {
        break missingId;
      }

      id = R.id.tabs;
      // TabLayout comes from the Material library; a view with this id of any other class fails
      // the cast on assignment.
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.tvChatAvatar;
      TextView tvChatAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvChatAvatar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ActivityInfoBinding((LinearLayout) rootView, btnBack, btnInvite, ivChatAvatar,
          progress, root, rvInfo, tabs, tvChatAvatar, tvTitle);
    }
    // id still holds the id whose lookup failed, because each step assigns it before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
