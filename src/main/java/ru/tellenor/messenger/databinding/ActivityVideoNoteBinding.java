/*
 * Binds the activity_video_note layout, made of a FrameLayout root with a cancel icon, a record
 * button, a CameraX PreviewView, and hint and timer text views. Callers get an instance either
 * through inflate, which always ends in bind, or by calling bind on an existing view. Either way
 * the result holds every view non-null, or the call throws. The PreviewView is only referenced
 * here; nothing in this class connects it to a camera.
 */
package ru.tellenor.messenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.tellenor.messenger.R;

public final class ActivityVideoNoteBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnCancel;

  @NonNull
  public final MaterialButton btnRecord;

  /**
   * CameraX preview surface, found by ID like the other children; a view with this ID but of
   * another class fails the assignment cast.
   */
  @NonNull
  public final PreviewView preview;

  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvTimer;

  private ActivityVideoNoteBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnCancel,
      @NonNull MaterialButton btnRecord, @NonNull PreviewView preview, @NonNull FrameLayout root,
      @NonNull TextView tvHint, @NonNull TextView tvTimer) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnRecord = btnRecord;
    this.preview = preview;
    this.root = root;
    this.tvHint = tvHint;
    this.tvTimer = tvTimer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoNoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps the layout root as the return value, so bind receives it rather than the
    // parent.
    View root = inflater.inflate(R.layout.activity_video_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoNoteBinding bind(@NonNull View rootView) {
    int id;
    // On a failed lookup, control leaves this block with id naming that view. For example, a
    // missing preview leaves id at R.id.preview after btnCancel and btnRecord were found.
    missingId: {
      id = R.id.btnCancel;
      ImageView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      MaterialButton btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.preview;
      PreviewView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      // The root field is the bound view itself cast to FrameLayout, so it is identical to what
      // getRoot() returns.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      return new ActivityVideoNoteBinding((FrameLayout) rootView, btnCancel, btnRecord, preview,
          root, tvHint, tvTimer);
    }
    // Runs only after a break, turning the last assigned ID into a readable name for the
    // exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
