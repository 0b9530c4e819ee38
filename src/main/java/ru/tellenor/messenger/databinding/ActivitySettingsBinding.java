/*
 * Holds typed references to every view of the activity_settings layout, so screen code can use
 * them without repeated ID lookups. A caller either inflates the layout through one of the two
 * inflate overloads, both of which end in bind, or passes an already inflated view straight to
 * bind. bind resolves each required child in a fixed order. It either builds the binding from all
 * of them or throws, naming the first ID that was not found, so a binding it returns never holds a
 * null view. All fields are final and are set once in the private constructor.
 */
package ru.tellenor.messenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import ru.tellenor.messenger.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The view handed to bind, kept private and exposed only through getRoot; it is the same object
   * as the public root field.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final MaterialButton btnChangePassword;

  @NonNull
  public final MaterialButton btnClearCache;

  @NonNull
  public final MaterialButton btnDownload;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnMaxConnect;

  @NonNull
  public final MaterialButton btnMaxUnlink;

  @NonNull
  public final MaterialButton btnRet3;

  @NonNull
  public final MaterialButton btnRet30;

  @NonNull
  public final MaterialButton btnRet7;

  @NonNull
  public final MaterialButton btnRetAll;

  @NonNull
  public final MaterialButton btnSaveProfile;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etName;

  @NonNull
  public final TextInputEditText etPhone;

  @NonNull
  public final TextInputEditText etPosition;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final MaterialButtonToggleGroup retentionGroup;

  /**
   * Not looked up by ID but produced by casting the bound view itself, so it is always the same
   * object getRoot() returns.
   */
  @NonNull
  public final ScrollView root;

  @NonNull
  public final MaterialSwitch swDark;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvCacheSize;

  @NonNull
  public final TextView tvMaxStatus;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvUsername;

  @NonNull
  public final TextView tvVersion;

  /**
   * Only bind calls this constructor, after every lookup has succeeded, so each argument is
   * non-null; rootView and root receive the same object.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull ImageView btnBack,
      @NonNull MaterialButton btnChangePassword, @NonNull MaterialButton btnClearCache,
      @NonNull MaterialButton btnDownload, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnMaxConnect, @NonNull MaterialButton btnMaxUnlink,
      @NonNull MaterialButton btnRet3, @NonNull MaterialButton btnRet30,
      @NonNull MaterialButton btnRet7, @NonNull MaterialButton btnRetAll,
      @NonNull MaterialButton btnSaveProfile, @NonNull TextInputEditText etEmail,
      @NonNull TextInputEditText etName, @NonNull TextInputEditText etPhone,
      @NonNull TextInputEditText etPosition, @NonNull ImageView ivAvatar,
      @NonNull ProgressBar progress, @NonNull MaterialButtonToggleGroup retentionGroup,
      @NonNull ScrollView root, @NonNull MaterialSwitch swDark, @NonNull TextView tvAvatar,
      @NonNull TextView tvCacheSize, @NonNull TextView tvMaxStatus, @NonNull TextView tvName,
      @NonNull TextView tvUsername, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnChangePassword = btnChangePassword;
    this.btnClearCache = btnClearCache;
    this.btnDownload = btnDownload;
    this.btnLogout = btnLogout;
    this.btnMaxConnect = btnMaxConnect;
    this.btnMaxUnlink = btnMaxUnlink;
    this.btnRet3 = btnRet3;
    this.btnRet30 = btnRet30;
    this.btnRet7 = btnRet7;
    this.btnRetAll = btnRetAll;
    this.btnSaveProfile = btnSaveProfile;
    this.etEmail = etEmail;
    this.etName = etName;
    this.etPhone = etPhone;
    this.etPosition = etPosition;
    this.ivAvatar = ivAvatar;
    this.progress = progress;
    this.retentionGroup = retentionGroup;
    this.root = root;
    this.swDark = swDark;
    this.tvAvatar = tvAvatar;
    this.tvCacheSize = tvCacheSize;
    this.tvMaxStatus = tvMaxStatus;
    this.tvName = tvName;
    this.tvUsername = tvUsername;
    this.tvVersion = tvVersion;
  }

  /**
   * Returns the view bind received, already cast to ScrollView.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent, so the new tree is attached nowhere and its root
   * layout params are not resolved against any parent.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, only supplies layout params during inflation; passing attachToParent
   * true requires a non-null parent, because addView is then called on it.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps inflate returning the layout's own root rather than the parent,
    // which bind needs in order to search its children and cast the root.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a missing view throws only once the tree is already inside
    // the parent.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Set before every lookup so that, when a lookup fails and control leaves the block, it still
    // holds the ID that was not found.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the return and falling through
    // to the error path below. The lookups run in a fixed order, so only the first missing view is
    // reported. Example: if btnBack and btnChangePassword exist but btnClearCache does not, id is
    // left at R.id.btnClearCache.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById returns null when no view under rootView carries the ID. Its generic
      // result is cast to the declared type on assignment, so a view of another class raises
      // ClassCastException rather than breaking out.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnChangePassword;
      MaterialButton btnChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePassword == null) {
        break missingId;
      }

      id = R.id.btnClearCache;
      MaterialButton btnClearCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCache == null) {
        break missingId;
      }

      id = R.id.btnDownload;
      MaterialButton btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnMaxConnect;
      MaterialButton btnMaxConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnMaxConnect == null) {
        break missingId;
      }

      id = R.id.btnMaxUnlink;
      MaterialButton btnMaxUnlink = ViewBindings.findChildViewById(rootView, id);
      if (btnMaxUnlink == null) {
        break missingId;
      }

      id = R.id.btnRet3;
      MaterialButton btnRet3 = ViewBindings.findChildViewById(rootView, id);
      if (btnRet3 == null) {
        break missingId;
      }

      id = R.id.btnRet30;
      MaterialButton btnRet30 = ViewBindings.findChildViewById(rootView, id);
      if (btnRet30 == null) {
        break missingId;
      }

      id = R.id.btnRet7;
      MaterialButton btnRet7 = ViewBindings.findChildViewById(rootView, id);
      if (btnRet7 == null) {
        break missingId;
      }

      id = R.id.btnRetAll;
      MaterialButton btnRetAll = ViewBindings.findChildViewById(rootView, id);
      if (btnRetAll == null) {
        break missingId;
      }

      id = R.id.btnSaveProfile;
      MaterialButton btnSaveProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveProfile == null) {
        break missingId;
      }

      id = R.id.etEmail;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etName;
      TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etPhone;
      TextInputEditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.etPosition;
      TextInputEditText etPosition = ViewBindings.findChildViewById(rootView, id);
      if (etPosition == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.retentionGroup;
      MaterialButtonToggleGroup retentionGroup = ViewBindings.findChildViewById(rootView, id);
      if (retentionGroup == null) {
        break missingId;
      }

      // The root is taken from rootView itself rather than found by ID; this cast throws
      // ClassCastException if the bound view is not a ScrollView, before the remaining lookups
      // run.
      ScrollView root = (ScrollView) rootView;

      id = R.id.swDark;
      MaterialSwitch swDark = ViewBindings.findChildViewById(rootView, id);
      if (swDark == null) {
        break missingId;
      }

      id = R.id.tvAvatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tvCacheSize;
      TextView tvCacheSize = ViewBindings.findChildViewById(rootView, id);
      if (tvCacheSize == null) {
        break missingId;
      }

      id = R.id.tvMaxStatus;
      TextView tvMaxStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMaxStatus == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvUsername;
      TextView tvUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvUsername == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; rootView is cast again for the private field, so
      // rootView and root end up as one object.
      return new ActivitySettingsBinding((ScrollView) rootView, btnBack, btnChangePassword,
          btnClearCache, btnDownload, btnLogout, btnMaxConnect, btnMaxUnlink, btnRet3, btnRet30,
          btnRet7, btnRetAll, btnSaveProfile, etEmail, etName, etPhone, etPosition, ivAvatar,
          progress, retentionGroup, root, swDark, tvAvatar, tvCacheSize, tvMaxStatus, tvName,
          tvUsername, tvVersion);
    }
    // Turns the numeric ID left in id into its resource name for the message; this local variable
    // shares the block label's name, but Java keeps labels and variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException carrying the resource name, so a mismatch between layout and
    // binding surfaces at bind time instead of at the first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
