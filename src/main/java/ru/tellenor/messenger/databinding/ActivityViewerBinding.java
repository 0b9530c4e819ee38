/*
 * Binds the activity_viewer layout: a FrameLayout root, a close icon, a ViewPager2 and a counter
 * text view. inflate inflates the layout without attaching it, attaches it manually if asked, and
 * then calls bind. bind resolves the three children by ID and either returns the binding or
 * throws, naming the first missing ID.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import ru.tellenor.messenger.R;

public final class ActivityViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnClose;

  /**
   * Only the ViewPager2 widget is held; no adapter is set here.
   */
  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView tvCounter;

  private ActivityViewerBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnClose,
      @NonNull ViewPager2 pager, @NonNull FrameLayout root, @NonNull TextView tvCounter) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.pager = pager;
    this.root = root;
    this.tvCounter = tvCounter;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps inflate returning the layout root; attachToParent true needs a non-null
    // parent for addView.
    View root = inflater.inflate(R.layout.activity_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityViewerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnClose;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // Taken from the bound view rather than found by ID; throws ClassCastException if that view
      // is not a FrameLayout.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.tvCounter;
      TextView tvCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvCounter == null) {
        break missingId;
      }

      return new ActivityViewerBinding((FrameLayout) rootView, btnClose, pager, root, tvCounter);
    }
    // Runs only after a break. For example, when btnClose exists but pager does not, id is
    // R.id.pager and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
