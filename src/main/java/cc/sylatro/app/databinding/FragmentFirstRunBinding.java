/*
 * Binds the fragment_first_run layout: inflate inflates it and passes its root to bind. bind looks
 * up dots, next, pager and skip in turn, stops at the first one not found and reports its resource
 * name in a NullPointerException. The root field is not looked up; it is rootView itself cast to
 * LinearLayout, so root and getRoot return the same object.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import cc.sylatro.app.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

public final class FragmentFirstRunBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TabLayout dots;

  @NonNull
  public final MaterialButton next;

  @NonNull
  public final ViewPager2 pager;

  /**
   * Same object as rootView, not a separate child view, so it is public here and also reachable
   * through getRoot.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final MaterialButton skip;

  private FragmentFirstRunBinding(@NonNull LinearLayout rootView, @NonNull TabLayout dots,
      @NonNull MaterialButton next, @NonNull ViewPager2 pager, @NonNull LinearLayout root,
      @NonNull MaterialButton skip) {
    this.rootView = rootView;
    this.dots = dots;
    this.next = next;
    this.pager = pager;
    this.root = root;
    this.skip = skip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFirstRunBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFirstRunBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so bind gets the layout root; attaching to parent, which must
    // then be non-null, happens in the next step.
    View root = inflater.inflate(R.layout.fragment_first_run, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFirstRunBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.dots;
      TabLayout dots = ViewBindings.findChildViewById(rootView, id);
      if (dots == null) {
        break missingId;
      }

      id = R.id.next;
      MaterialButton next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // Taken by casting rather than by lookup, because findChildViewById searches only the views
      // beneath rootView and would not match rootView's own id. A non-LinearLayout root throws
      // ClassCastException here, before skip is checked.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.skip;
      MaterialButton skip = ViewBindings.findChildViewById(rootView, id);
      if (skip == null) {
        break missingId;
      }

      // rootView is cast a second time for the private field, so both root and rootView hold the
      // identical LinearLayout.
      return new FragmentFirstRunBinding((LinearLayout) rootView, dots, next, pager, root, skip);
    }
    // Reached only by a break; id still holds whichever of dots, next, pager or skip failed first,
    // and getResourceName turns it into a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
