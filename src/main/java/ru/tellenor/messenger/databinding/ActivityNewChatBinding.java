/*
 * Binds the views of the activity_new_chat layout, whose root is a LinearLayout, to typed final
 * fields. inflate inflates the layout and passes its root to bind. bind finds each required child
 * by ID in a fixed order and returns a binding only if every one is present; otherwise it throws a
 * NullPointerException naming the first missing ID. The fields are assigned once in the private
 * constructor and never change afterwards.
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import ru.tellenor.messenger.R;

public final class ActivityNewChatBinding implements ViewBinding {
  /**
   * Same object as the public root field, since bind casts the incoming view to LinearLayout for
   * both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final MaterialButton btnCreate;

  @NonNull
  public final LinearLayout directSection;

  @NonNull
  public final TextInputEditText etGroupTitle;

  @NonNull
  public final TextInputEditText etSearch;

  @NonNull
  public final TextInputEditText etTopicTitle;

  @NonNull
  public final LinearLayout groupSection;

  @NonNull
  public final LinearLayout iconRow;

  @NonNull
  public final ProgressBar progress;

  /**
   * This field is not found by ID. bind fills it from the cast root view, so root and getRoot
   * refer to one LinearLayout.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final RecyclerView rvMembers;

  @NonNull
  public final RecyclerView rvPeople;

  @NonNull
  public final MaterialSwitch swPrivate;

  @NonNull
  public final MaterialSwitch swTopics;

  @NonNull
  public final LinearLayout topicSection;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvTopicHint;

  /**
   * Private, and only bind calls it, after every lookup has succeeded. Several parameters share a
   * type: three TextInputEditText, two RecyclerView and two MaterialSwitch. The argument order in
   * bind must therefore match exactly, or fields quietly receive the wrong widgets.
   */
  private ActivityNewChatBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull MaterialButton btnCreate, @NonNull LinearLayout directSection,
      @NonNull TextInputEditText etGroupTitle, @NonNull TextInputEditText etSearch,
      @NonNull TextInputEditText etTopicTitle, @NonNull LinearLayout groupSection,
      @NonNull LinearLayout iconRow, @NonNull ProgressBar progress, @NonNull LinearLayout root,
      @NonNull RecyclerView rvMembers, @NonNull RecyclerView rvPeople,
      @NonNull MaterialSwitch swPrivate, @NonNull MaterialSwitch swTopics,
      @NonNull LinearLayout topicSection, @NonNull TextView tvTitle,
      @NonNull TextView tvTopicHint) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCreate = btnCreate;
    this.directSection = directSection;
    this.etGroupTitle = etGroupTitle;
    this.etSearch = etSearch;
    this.etTopicTitle = etTopicTitle;
    this.groupSection = groupSection;
    this.iconRow = iconRow;
    this.progress = progress;
    this.root = root;
    this.rvMembers = rvMembers;
    this.rvPeople = rvPeople;
    this.swPrivate = swPrivate;
    this.swTopics = swTopics;
    this.topicSection = topicSection;
    this.tvTitle = tvTitle;
    this.tvTopicHint = tvTopicHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNewChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNewChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes LayoutInflater return the layout root itself rather than the parent. The
    // root is then added to parent by hand when asked, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_new_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The given view must be the layout root. It must be a LinearLayout, or the casts throw
   * ClassCastException, and its children must carry every required ID.
   */
  @NonNull
  public static ActivityNewChatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out to the error path below. Because id is set before each search,
    // it names the missing view when the block is left.
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCreate;
      MaterialButton btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.directSection;
      LinearLayout directSection = ViewBindings.findChildViewById(rootView, id);
      if (directSection == null) {
        break missingId;
      }

      id = R.id.etGroupTitle;
      TextInputEditText etGroupTitle = ViewBindings.findChildViewById(rootView, id);
      if (etGroupTitle == null) {
        break missingId;
      }

      id = R.id.etSearch;
      TextInputEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.etTopicTitle;
      TextInputEditText etTopicTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTopicTitle == null) {
        break missingId;
      }

      id = R.id.groupSection;
      LinearLayout groupSection = ViewBindings.findChildViewById(rootView, id);
      if (groupSection == null) {
        break missingId;
      }

      id = R.id.iconRow;
      LinearLayout iconRow = ViewBindings.findChildViewById(rootView, id);
      if (iconRow == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The root is assigned by cast rather than searched, because findChildViewById only looks
      // below the root and would never match it.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.rvMembers;
      RecyclerView rvMembers = ViewBindings.findChildViewById(rootView, id);
      if (rvMembers == null) {
        break missingId;
      }

      id = R.id.rvPeople;
      RecyclerView rvPeople = ViewBindings.findChildViewById(rootView, id);
      if (rvPeople == null) {
        break missingId;
      }

      id = R.id.swPrivate;
      MaterialSwitch swPrivate = ViewBindings.findChildViewById(rootView, id);
      if (swPrivate == null) {
        break missingId;
      }

      id = R.id.swTopics;
      MaterialSwitch swTopics = ViewBindings.findChildViewById(rootView, id);
      if (swTopics == null) {
        break missingId;
      }

      id = R.id.topicSection;
      LinearLayout topicSection = ViewBindings.findChildViewById(rootView, id);
      if (topicSection == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvTopicHint;
      TextView tvTopicHint = ViewBindings.findChildViewById(rootView, id);
      if (tvTopicHint == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The root is cast again for the private rootView
      // field, so rootView and root hold the same view.
      return new ActivityNewChatBinding((LinearLayout) rootView, btnBack, btnCreate, directSection,
          etGroupTitle, etSearch, etTopicTitle, groupSection, iconRow, progress, root, rvMembers,
          rvPeople, swPrivate, swTopics, topicSection, tvTitle, tvTopicHint);
    }
    // For example, if etTopicTitle were absent, the five earlier lookups would succeed and id
    // would equal R.id.etTopicTitle at the break. The message would then carry that view's full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
