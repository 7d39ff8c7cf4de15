/*
 * Binds the fragment_features layout: inflate inflates it and hands the root to bind, which looks
 * up the list, scroll and toolbar children in that order and builds the object only if all three
 * are found. The root is cast to CoordinatorLayout, and the first id not found is reported by
 * resource name in a NullPointerException.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.appbar.MaterialToolbar;

public final class FragmentFeaturesBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout list;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentFeaturesBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout list,
      @NonNull NestedScrollView scroll, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.list = list;
    this.scroll = scroll;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeaturesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeaturesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters; attaching is done separately, so bind
    // always receives the layout root.
    View root = inflater.inflate(R.layout.fragment_features, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeaturesBinding bind(@NonNull View rootView) {
    int id;
    // Each id is set before its lookup, so a break leaves id naming the failed view; with list
    // present and scroll absent, scroll is reported and toolbar is never checked.
    missingId: {
      id = R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Fails with ClassCastException if the layout root is not a CoordinatorLayout.
      return new FragmentFeaturesBinding((CoordinatorLayout) rootView, list, scroll, toolbar);
    }
    // getResourceName converts the failed numeric id into a readable package:type/entry name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
