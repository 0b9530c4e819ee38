/*
 * Gives typed access to the views of the attach sheet layout. Both inflate overloads inflate that
 * layout and pass its root to bind, which looks up the seven required children once and stores
 * them in final fields. bind can also wrap a tree inflated elsewhere, and getRoot returns that
 * same tree for the caller to show.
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

import com.google.android.material.button.MaterialButton;

import ru.tellenor.messenger.R;

public final class SheetAttachBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnCamera;

  @NonNull
  public final LinearLayout btnFile;

  @NonNull
  public final LinearLayout btnGallery;

  @NonNull
  public final MaterialButton btnSendSelected;

  @NonNull
  public final LinearLayout btnVideoNote;

  @NonNull
  public final RecyclerView rvRecent;

  @NonNull
  public final TextView tvSelected;

  /**
   * Private, so every instance comes from bind, which calls it only after all seven lookups have
   * found their views.
   */
  private SheetAttachBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnCamera,
      @NonNull LinearLayout btnFile, @NonNull LinearLayout btnGallery,
      @NonNull MaterialButton btnSendSelected, @NonNull LinearLayout btnVideoNote,
      @NonNull RecyclerView rvRecent, @NonNull TextView tvSelected) {
    this.rootView = rootView;
    this.btnCamera = btnCamera;
    this.btnFile = btnFile;
    this.btnGallery = btnGallery;
    this.btnSendSelected = btnSendSelected;
    this.btnVideoNote = btnVideoNote;
    this.rvRecent = rvRecent;
    this.tvSelected = tvSelected;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAttachBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAttachBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params suited to it, while false leaves
    // attaching to the addView below; attachToParent true therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.sheet_attach, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAttachBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnCamera;
      // id is set before each lookup, so on a miss it still holds that view's id. The checks
      // follow this fixed order, so if btnFile and rvRecent were both absent the message would
      // name btnFile.
      LinearLayout btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btnFile;
      LinearLayout btnFile = ViewBindings.findChildViewById(rootView, id);
      if (btnFile == null) {
        break missingId;
      }

      id = R.id.btnGallery;
      LinearLayout btnGallery = ViewBindings.findChildViewById(rootView, id);
      if (btnGallery == null) {
        break missingId;
      }

      id = R.id.btnSendSelected;
      MaterialButton btnSendSelected = ViewBindings.findChildViewById(rootView, id);
      if (btnSendSelected == null) {
        break missingId;
      }

      id = R.id.btnVideoNote;
      LinearLayout btnVideoNote = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoNote == null) {
        break missingId;
      }

      id = R.id.rvRecent;
      RecyclerView rvRecent = ViewBindings.findChildViewById(rootView, id);
      if (rvRecent == null) {
        break missingId;
      }

      id = R.id.tvSelected;
      TextView tvSelected = ViewBindings.findChildViewById(rootView, id);
      if (tvSelected == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout; any other root type throws ClassCastException here
      // instead of the missing-view error.
      return new SheetAttachBinding((LinearLayout) rootView, btnCamera, btnFile, btnGallery,
          btnSendSelected, btnVideoNote, rvRecent, tvSelected);
    }
    // getResourceName turns the numeric id into its resource name, so the message names the view
    // instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
