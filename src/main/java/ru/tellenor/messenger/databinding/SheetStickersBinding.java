/*
 * Gives typed access to the stickers sheet layout's sticker list and its GIF and stickers tabs.
 * Both inflate overloads inflate that layout and pass its root to bind, which looks up the three
 * children once and builds the instance from them. bind also works on a tree inflated elsewhere.
 */
package ru.tellenor.messenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.tellenor.messenger.R;

public final class SheetStickersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvStickers;

  @NonNull
  public final TextView tabGif;

  @NonNull
  public final TextView tabStickers;

  private SheetStickersBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rvStickers,
      @NonNull TextView tabGif, @NonNull TextView tabStickers) {
    this.rootView = rootView;
    this.rvStickers = rvStickers;
    this.tabGif = tabGif;
    this.tabStickers = tabStickers;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetStickersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetStickersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here, and attaching happens through addView; that call
    // needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_stickers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetStickersBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.rvStickers;
      // Lookups run in the order rvStickers, tabGif, tabStickers, with id updated before each, so
      // the exception names the first of these that is absent.
      RecyclerView rvStickers = ViewBindings.findChildViewById(rootView, id);
      if (rvStickers == null) {
        break missingId;
      }

      id = R.id.tabGif;
      TextView tabGif = ViewBindings.findChildViewById(rootView, id);
      if (tabGif == null) {
        break missingId;
      }

      id = R.id.tabStickers;
      TextView tabStickers = ViewBindings.findChildViewById(rootView, id);
      if (tabStickers == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws ClassCastException.
      return new SheetStickersBinding((LinearLayout) rootView, rvStickers, tabGif, tabStickers);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
