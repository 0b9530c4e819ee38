/*
 * Binds the views of the login layout, whose root is a ScrollView, to typed final fields. The
 * inflate overloads inflate the activity_login layout, attach it to a parent on request, and pass
 * the root to bind. bind finds eleven child views by id in a fixed order. If all are present it
 * hands them, with the cast root, to the private constructor; otherwise it throws
 * NullPointerException naming the first id not found. Apart from that lookup, the class holds no
 * state and does no work.
 */
package ru.tellenor.messenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.tellenor.messenger.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Same object as the public root field; getRoot returns it typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final CheckBox cbRemember;

  @NonNull
  public final TextInputEditText etLogin;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final AutoCompleteTextView etServer;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ScrollView root;

  @NonNull
  public final TextInputLayout tilLogin;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilServer;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvMeta;

  /**
   * The parameter order must line up with the constructor call at the end of bind. Three
   * TextInputLayout, two TextInputEditText and two TextView parameters sit next to each other, so
   * a swap would compile unnoticed.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogin,
      @NonNull CheckBox cbRemember, @NonNull TextInputEditText etLogin,
      @NonNull TextInputEditText etPassword, @NonNull AutoCompleteTextView etServer,
      @NonNull ProgressBar progress, @NonNull ScrollView root, @NonNull TextInputLayout tilLogin,
      @NonNull TextInputLayout tilPassword, @NonNull TextInputLayout tilServer,
      @NonNull TextView tvError, @NonNull TextView tvMeta) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.cbRemember = cbRemember;
    this.etLogin = etLogin;
    this.etPassword = etPassword;
    this.etServer = etServer;
    this.progress = progress;
    this.root = root;
    this.tilLogin = tilLogin;
    this.tilPassword = tilPassword;
    this.tilServer = tilServer;
    this.tvError = tvError;
    this.tvMeta = tvMeta;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_ attributes are not resolved against any
    // container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the inflated ScrollView rather than parent,
    // which bind needs. parent is passed only for layout parameters.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, after a break, it identifies the view that was absent.
    int id;
    // Labeled block used as a forward jump: the first null lookup breaks to the throw below, so
    // later ids are never checked.
    missingId: {
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.cbRemember;
      CheckBox cbRemember = ViewBindings.findChildViewById(rootView, id);
      if (cbRemember == null) {
        break missingId;
      }

      id = R.id.etLogin;
      // The edit fields and their TextInputLayout wrappers are separate views with separate ids.
      // Each must be present and of its declared class, or the assignment fails.
      TextInputEditText etLogin = ViewBindings.findChildViewById(rootView, id);
      if (etLogin == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etServer;
      // Needs an AutoCompleteTextView or a subclass at this id, not a plain EditText.
      AutoCompleteTextView etServer = ViewBindings.findChildViewById(rootView, id);
      if (etServer == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // Cast rather than looked up; a root that is not a ScrollView throws ClassCastException
      // here, after six lookups have already succeeded.
      ScrollView root = (ScrollView) rootView;

      id = R.id.tilLogin;
      TextInputLayout tilLogin = ViewBindings.findChildViewById(rootView, id);
      if (tilLogin == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tilServer;
      TextInputLayout tilServer = ViewBindings.findChildViewById(rootView, id);
      if (tilServer == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      // rootView is passed twice, once cast for the private rootView field and once as root, so
      // both refer to one ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, btnLogin, cbRemember, etLogin,
          etPassword, etServer, progress, root, tilLogin, tilPassword, tilServer, tvError, tvMeta);
    }
    // getResourceName turns the failed int id into its package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
