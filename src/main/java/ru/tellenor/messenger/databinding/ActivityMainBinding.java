/*
 * Binds the views of the activity_main layout to typed final fields, so callers reach each widget
 * without their own lookups. Callers get an instance from inflate, which inflates the layout and
 * passes its root to bind, or they call bind directly on a root that is already inflated. bind
 * looks up each required child by ID in a fixed order and builds the instance only when every
 * lookup succeeds. The first missing view stops the process with a NullPointerException that names
 * that ID. The fields are assigned once in the private constructor and never change, so a binding
 * keeps pointing at the same view objects for as long as it is held.
 */
package ru.tellenor.messenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

import ru.tellenor.messenger.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed through getRoot. bind casts the incoming
   * view to DrawerLayout for both this field and drawerLayout, so the two always hold the same
   * object.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final ImageView btnMenu;

  @NonNull
  public final ImageView btnSearch;

  @NonNull
  public final ImageView btnSearchBack;

  @NonNull
  public final ImageView btnSearchClear;

  @NonNull
  public final LinearLayout contactsSection;

  @NonNull
  public final LinearLayout drawerContacts;

  @NonNull
  public final LinearLayout drawerFavorites;

  /**
   * This field is not looked up by ID. bind fills it from the cast root, so it and getRoot return
   * the same DrawerLayout.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LinearLayout drawerNewGroup;

  @NonNull
  public final LinearLayout drawerNewTopics;

  @NonNull
  public final LinearLayout drawerPanel;

  @NonNull
  public final LinearLayout drawerProfile;

  @NonNull
  public final LinearLayout drawerSettings;

  @NonNull
  public final LinearLayout drawerThemeRow;

  @NonNull
  public final TextInputEditText etContactSearch;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final MaterialButton fab;

  @NonNull
  public final ImageView ivDrawerAvatar;

  @NonNull
  public final LinearLayout mainContent;

  @NonNull
  public final RecyclerView rvChats;

  @NonNull
  public final RecyclerView rvContacts;

  @NonNull
  public final RecyclerView rvSearch;

  @NonNull
  public final LinearLayout searchHeader;

  @NonNull
  public final MaterialSwitch swDrawerTheme;

  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final TextView tvDrawerAvatar;

  @NonNull
  public final TextView tvDrawerName;

  @NonNull
  public final TextView tvDrawerPhone;

  @NonNull
  public final TextView tvDrawerVersion;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvMainTitle;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null;
   * the constructor only stores the references. Many neighbouring parameters share a type, such as
   * several LinearLayout and ImageView views. The argument order in bind must therefore match this
   * list exactly, because a swap would still compile but would point fields at the wrong widgets.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull ImageView btnMenu,
      @NonNull ImageView btnSearch, @NonNull ImageView btnSearchBack,
      @NonNull ImageView btnSearchClear, @NonNull LinearLayout contactsSection,
      @NonNull LinearLayout drawerContacts, @NonNull LinearLayout drawerFavorites,
      @NonNull DrawerLayout drawerLayout, @NonNull LinearLayout drawerNewGroup,
      @NonNull LinearLayout drawerNewTopics, @NonNull LinearLayout drawerPanel,
      @NonNull LinearLayout drawerProfile, @NonNull LinearLayout drawerSettings,
      @NonNull LinearLayout drawerThemeRow, @NonNull TextInputEditText etContactSearch,
      @NonNull EditText etSearch, @NonNull MaterialButton fab, @NonNull ImageView ivDrawerAvatar,
      @NonNull LinearLayout mainContent, @NonNull RecyclerView rvChats,
      @NonNull RecyclerView rvContacts, @NonNull RecyclerView rvSearch,
      @NonNull LinearLayout searchHeader, @NonNull MaterialSwitch swDrawerTheme,
      @NonNull SwipeRefreshLayout swipe, @NonNull TabLayout tabs, @NonNull TextView tvDrawerAvatar,
      @NonNull TextView tvDrawerName, @NonNull TextView tvDrawerPhone,
      @NonNull TextView tvDrawerVersion, @NonNull TextView tvEmpty, @NonNull TextView tvMainTitle) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.btnMenu = btnMenu;
    this.btnSearch = btnSearch;
    this.btnSearchBack = btnSearchBack;
    this.btnSearchClear = btnSearchClear;
    this.contactsSection = contactsSection;
    this.drawerContacts = drawerContacts;
    this.drawerFavorites = drawerFavorites;
    this.drawerLayout = drawerLayout;
    this.drawerNewGroup = drawerNewGroup;
    this.drawerNewTopics = drawerNewTopics;
    this.drawerPanel = drawerPanel;
    this.drawerProfile = drawerProfile;
    this.drawerSettings = drawerSettings;
    this.drawerThemeRow = drawerThemeRow;
    this.etContactSearch = etContactSearch;
    this.etSearch = etSearch;
    this.fab = fab;
    this.ivDrawerAvatar = ivDrawerAvatar;
    this.mainContent = mainContent;
    this.rvChats = rvChats;
    this.rvContacts = rvContacts;
    this.rvSearch = rvSearch;
    this.searchHeader = searchHeader;
    this.swDrawerTheme = swDrawerTheme;
    this.swipe = swipe;
    this.tabs = tabs;
    this.tvDrawerAvatar = tvDrawerAvatar;
    this.tvDrawerName = tvDrawerName;
    this.tvDrawerPhone = tvDrawerPhone;
    this.tvDrawerVersion = tvDrawerVersion;
    this.tvEmpty = tvEmpty;
    this.tvMainTitle = tvMainTitle;
  }

  /**
   * Returns DrawerLayout rather than plain View, as a covariant override of the ViewBinding method
   * allows, so callers can use drawer methods on the root without a cast.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflating with no parent and no attachment. With a null parent, LayoutInflater does
   * not resolve the root's layout attributes against any container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * LayoutInflater is always told not to attach, so that it returns the layout's own root rather
   * than the parent. When attachToParent is true, the root is then added by hand, and parent must
   * be non-null in that case because addView is called on it. Attached or not, the root goes to
   * bind, so a missing view shows up here as the same exception bind throws.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view, but it must be the root of this layout. The view itself must be a
   * DrawerLayout, or the casts throw ClassCastException, and its children must include every
   * required ID. Lookups run in the fixed order below, and id is set before each search, so when
   * one fails id still names the view that was not found.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A labeled block used as a forward jump. Each failed lookup breaks out of it to the error
    // path, while full success returns from inside, so the code after the block runs only when a
    // view is missing.
    missingId: {
      id = R.id.bottomNav;
      // ViewBindings.findChildViewById searches the children of the root, not the root itself, and
      // infers its result type from the variable it is assigned to. A view that has this ID but a
      // different class would throw ClassCastException here instead of giving null.
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      ImageView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnSearchBack;
      ImageView btnSearchBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchBack == null) {
        break missingId;
      }

      id = R.id.btnSearchClear;
      ImageView btnSearchClear = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchClear == null) {
        break missingId;
      }

      id = R.id.contactsSection;
      LinearLayout contactsSection = ViewBindings.findChildViewById(rootView, id);
      if (contactsSection == null) {
        break missingId;
      }

      id = R.id.drawerContacts;
      LinearLayout drawerContacts = ViewBindings.findChildViewById(rootView, id);
      if (drawerContacts == null) {
        break missingId;
      }

      id = R.id.drawerFavorites;
      LinearLayout drawerFavorites = ViewBindings.findChildViewById(rootView, id);
      if (drawerFavorites == null) {
        break missingId;
      }

      // The drawer is the root itself, which findChildViewById would not match, so it is taken by
      // cast. This step sits in field order but has no lookup that could break out of the block.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.drawerNewGroup;
      LinearLayout drawerNewGroup = ViewBindings.findChildViewById(rootView, id);
      if (drawerNewGroup == null) {
        break missingId;
      }

      id = R.id.drawerNewTopics;
      LinearLayout drawerNewTopics = ViewBindings.findChildViewById(rootView, id);
      if (drawerNewTopics == null) {
        break missingId;
      }

      id = R.id.drawerPanel;
      LinearLayout drawerPanel = ViewBindings.findChildViewById(rootView, id);
      if (drawerPanel == null) {
        break missingId;
      }

      id = R.id.drawerProfile;
      LinearLayout drawerProfile = ViewBindings.findChildViewById(rootView, id);
      if (drawerProfile == null) {
        break missingId;
      }

      id = R.id.drawerSettings;
      LinearLayout drawerSettings = ViewBindings.findChildViewById(rootView, id);
      if (drawerSettings == null) {
        break missingId;
      }

      id = R.id.drawerThemeRow;
      LinearLayout drawerThemeRow = ViewBindings.findChildViewById(rootView, id);
      if (drawerThemeRow == null) {
        break missingId;
      }

      id = R.id.etContactSearch;
      TextInputEditText etContactSearch = ViewBindings.findChildViewById(rootView, id);
      if (etContactSearch == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.fab;
      MaterialButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.ivDrawerAvatar;
      ImageView ivDrawerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivDrawerAvatar == null) {
        break missingId;
      }

      id = R.id.mainContent;
      LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.rvChats;
      RecyclerView rvChats = ViewBindings.findChildViewById(rootView, id);
      if (rvChats == null) {
        break missingId;
      }

      id = R.id.rvContacts;
      RecyclerView rvContacts = ViewBindings.findChildViewById(rootView, id);
      if (rvContacts == null) {
        break missingId;
      }

      id = R.id.rvSearch;
      RecyclerView rvSearch = ViewBindings.findChildViewById(rootView, id);
      if (rvSearch == null) {
        break missingId;
      }

      id = R.id.searchHeader;
      LinearLayout searchHeader = ViewBindings.findChildViewById(rootView, id);
      if (searchHeader == null) {
        break missingId;
      }

      id = R.id.swDrawerTheme;
      MaterialSwitch swDrawerTheme = ViewBindings.findChildViewById(rootView, id);
      if (swDrawerTheme == null) {
        break missingId;
      }

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.tvDrawerAvatar;
      TextView tvDrawerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerAvatar == null) {
        break missingId;
      }

      id = R.id.tvDrawerName;
      TextView tvDrawerName = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerName == null) {
        break missingId;
      }

      id = R.id.tvDrawerPhone;
      TextView tvDrawerPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerPhone == null) {
        break missingId;
      }

      id = R.id.tvDrawerVersion;
      TextView tvDrawerVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerVersion == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvMainTitle;
      TextView tvMainTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMainTitle == null) {
        break missingId;
      }

      // Reached only after all 33 lookups found a view. The root is cast a second time for the
      // private rootView field, giving the same object as the drawerLayout local.
      return new ActivityMainBinding((DrawerLayout) rootView, bottomNav, btnMenu, btnSearch,
          btnSearchBack, btnSearchClear, contactsSection, drawerContacts, drawerFavorites,
          drawerLayout, drawerNewGroup, drawerNewTopics, drawerPanel, drawerProfile, drawerSettings,
          drawerThemeRow, etContactSearch, etSearch, fab, ivDrawerAvatar, mainContent, rvChats,
          rvContacts, rvSearch, searchHeader, swDrawerTheme, swipe, tabs, tvDrawerAvatar,
          tvDrawerName, tvDrawerPhone, tvDrawerVersion, tvEmpty, tvMainTitle);
    }
    // At this point id still holds the last ID tried, which is the one that failed. For example,
    // if the layout lacked btnSearch, then bottomNav and btnMenu would be found and id would be
    // R.id.btnSearch at the break. The message would then end with that view's full resource name
    // in the package:id/btnSearch form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
