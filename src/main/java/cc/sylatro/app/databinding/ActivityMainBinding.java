package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Binds activity_main. text_panel is an included layout, so it is exposed as its own
 * ViewTextPanelBinding rather than as a plain View.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final FragmentContainerView navHost;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final ViewTextPanelBinding textPanel;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull FragmentContainerView navHost,
      @NonNull LinearLayout root, @NonNull ViewTextPanelBinding textPanel) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.navHost = navHost;
    this.root = root;
    this.textPanel = textPanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Layout ids here are snake_case; the fields use camelCase names for the same views.
      id = R.id.bottom_nav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.nav_host;
      FragmentContainerView navHost = ViewBindings.findChildViewById(rootView, id);
      if (navHost == null) {
        break missingId;
      }

      // root is the root view itself, cast rather than looked up, and is the same object as
      // rootView.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.text_panel;
      View textPanel = ViewBindings.findChildViewById(rootView, id);
      if (textPanel == null) {
        break missingId;
      }
      // The included panel is bound in turn. A child missing inside it throws from
      // ViewTextPanelBinding.bind, not from the missing-id handling in this method.
      ViewTextPanelBinding binding_textPanel = ViewTextPanelBinding.bind(textPanel);

      return new ActivityMainBinding((LinearLayout) rootView, bottomNav, navHost, root,
          binding_textPanel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
