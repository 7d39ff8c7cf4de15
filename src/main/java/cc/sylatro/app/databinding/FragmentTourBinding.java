/*
 * Binds a layout whose root is a CoordinatorLayout to typed references for a content LinearLayout,
 * a toolbar and two included sections, running and setup, each wrapped in its own nested binding.
 * Inflation ends in bind, and bind resolves views in order, stopping at the first missing id. The
 * root is stored twice: as the private rootView returned by getRoot and as the public coordinator
 * field, which are the same object.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.appbar.MaterialToolbar;

public final class FragmentTourBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final TourRunningBinding running;

  @NonNull
  public final TourSetupBinding setup;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentTourBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout content,
      @NonNull CoordinatorLayout coordinator, @NonNull TourRunningBinding running,
      @NonNull TourSetupBinding setup, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.content = content;
    this.coordinator = coordinator;
    this.running = running;
    this.setup = setup;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTourBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTourBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view on its own. The parent only supplies layout parameters,
    // and attaching is done by addView before binding.
    View root = inflater.inflate(R.layout.fragment_tour, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTourBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      // The coordinator is the root itself rather than a child lookup, so it cannot be missing and
      // id is not updated for it.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      id = R.id.running;
      // Included sections are found as plain View and passed to their own binding's bind. Anything
      // that call throws is not caught here and bypasses the missing-id message below.
      View running = ViewBindings.findChildViewById(rootView, id);
      if (running == null) {
        break missingId;
      }
      TourRunningBinding binding_running = TourRunningBinding.bind(running);

      id = R.id.setup;
      View setup = ViewBindings.findChildViewById(rootView, id);
      if (setup == null) {
        break missingId;
      }
      TourSetupBinding binding_setup = TourSetupBinding.bind(setup);

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new FragmentTourBinding((CoordinatorLayout) rootView, content, coordinator,
          binding_running, binding_setup, toolbar);
    }
    // Names the first id whose lookup failed. For example, if content was found but running was
    // absent, the message would name running.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
