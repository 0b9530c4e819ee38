/*
 * Gives typed access to the two images of a media-grid cell, whose FrameLayout root holds ivMedia
 * and ivPlay. The inflate overloads build the layout and pass its top view to bind. bind looks
 * both children up by id and throws before constructing anything if either is absent.
 */
package ru.tellenor.messenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.tellenor.messenger.R;

/**
 * Non-null references to the views of item_media, one cell of the media grid.
 */
public final class ItemMediaBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivMedia;

  @NonNull
  public final ImageView ivPlay;

  private ItemMediaBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivMedia,
      @NonNull ImageView ivPlay) {
    this.rootView = rootView;
    this.ivMedia = ivMedia;
    this.ivPlay = ivPlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the cell itself, not the parent. The parent still
    // supplies layout parameters, and addView attaches the cell afterwards only when asked.
    View root = inflater.inflate(R.layout.item_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMediaBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup so the code after the block can name the missing child.
    // ivMedia is checked before ivPlay, so if both are absent the message names ivMedia.
    missingId: {
      id = R.id.ivMedia;
      ImageView ivMedia = ViewBindings.findChildViewById(rootView, id);
      if (ivMedia == null) {
        break missingId;
      }

      id = R.id.ivPlay;
      ImageView ivPlay = ViewBindings.findChildViewById(rootView, id);
      if (ivPlay == null) {
        break missingId;
      }

      return new ItemMediaBinding((FrameLayout) rootView, ivMedia, ivPlay);
    }
    // Names the first view found missing, by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
